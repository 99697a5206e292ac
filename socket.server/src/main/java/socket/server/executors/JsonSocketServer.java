/*
 * Listens on a TCP port and hands each accepted connection, tagged with a sequential session
 * number, to a cached thread pool as a task whose Boolean result decides whether the server keeps
 * running. Call connect() to bind the listening socket, then start(), which launches an accept
 * thread and a result-polling thread. Both threads loop on the shared running flag. stop() clears
 * that flag once, closes the socket and shuts the pool down, waiting up to 30 seconds. The socket
 * timeout doubles as an idle limit: a timeout while no task is active stops the server.
 */
package socket.server.executors;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class JsonSocketServer {	
	
	private int port; 
	private Charset charset;
	private int timeout;
	private int client_timeout;
	
	
	/**
	 * Zero means the system default is kept; after connect() it holds the size actually reported
	 * by the socket.
	 */
	private int receiveBufferSize;

	
	private ServerSocket server;
	private ThreadPoolExecutor	threadPool;
	private CompletionService<Boolean> completionService;
	
	
	/**
	 * Shared by both worker threads and stop(); compareAndSet in stop() makes the shutdown steps
	 * run only once.
	 */
	private AtomicBoolean running = new AtomicBoolean(true); 
	/**
	 * Incremented before use, so the first accepted client gets session 1.
	 */
	private AtomicInteger session = new AtomicInteger(0);

	
	
	public JsonSocketServer(
			int port, 
			Charset charset,
			int	timeout,
			int	client_timeout,
			int	receiveBufferSize ) {
		
		this.port = port;
		this.timeout = timeout;
		this.client_timeout = client_timeout;
		this.receiveBufferSize = receiveBufferSize;
		
		// A null charset falls back to the platform default.
		if ( charset == null) {
			this.charset = Charset.defaultCharset();
		}else { 
			this.charset = charset;
		}
		
		
		ExecutorService executorService = Executors.newCachedThreadPool();
		
		// If the pool is not a ThreadPoolExecutor, threadPool stays null and start() refuses to
		// run.
		if ( executorService instanceof ThreadPoolExecutor ){
			threadPool = (ThreadPoolExecutor) executorService;
			threadPool.prestartAllCoreThreads();

			completionService = new ExecutorCompletionService<Boolean>(threadPool);
		}
		
	}
	
	
	
	public boolean isConnected() {
		if ( server != null && !server.isClosed() ) {
		    return true;
		}else {
			return false;
		}
	}
	
	
	
	public int getPort() {
		return port;
	}

    
	public void connect() throws IOException, IllegalArgumentException {
		// A closed socket is discarded and a new one is bound; an open one is left as is.
		if ( server != null && server.isClosed() ) server = null;
		if ( server == null ) {
			// A nonzero size needs an unbound socket so the size is set before bind, letting
			// accepted sockets inherit it.
			if ( receiveBufferSize == 0 ) {
				server = new ServerSocket(port);
			} else {
				server = new ServerSocket();
				try {
					server.setReceiveBufferSize(receiveBufferSize);				
					server.bind(new InetSocketAddress(port));
				} catch (IOException | IllegalArgumentException e) {
					// несвязанный сокет закрываем, иначе он остается в поле
					server.close();
					server = null;
					throw e;
				}
			}
			
			// Binding port 0 picks a free port, and reading it back lets getPort() report the real
			// number.
			port = server.getLocalPort();
			receiveBufferSize = server.getReceiveBufferSize();
			
			// Also the idle limit for accept(); 0 makes accept() wait forever, so the idle stop
			// never fires.
			server.setSoTimeout(timeout);
		}
	}
	

	
	private void startAcceptThread() {
	    new Thread(() -> {
	    
	    	while ( running.get() ) {
		        try {
		    		Socket clientSocket = server.accept();
		    		
		    		JsonSocket  task = new JsonSocket (
		    				session.incrementAndGet(),
		    				clientSocket, 
		    				charset, 
		    				client_timeout, 
		    				timeout);
	
		    		completionService.submit(task);
		        
		        } catch ( SocketTimeoutException e ) {
		        	// Idle timeout: keep waiting while tasks are still running
		        	if ( threadPool.getActiveCount() > 0 ) {
		        		Thread.yield();
		        	}else {
		        		System.out.println("Превышено допустимое время простоя");
		        		stop();
		        	}
		        } catch (IOException e) {
		        	// Once stop() has closed the socket, accept() throws; running is already
		        	// false, so nothing is logged twice.
		        	if ( running.get() ) {
		        		System.out.println("Ошибка в потоке приема сообщений. " + e.getMessage());
			            stop();
		        	}
		        }
	    	}
		        
	    }).start();
	}
	

    
	
	private void startTaskResutThread() {
		new Thread(() -> {
	        // Runs until stop() has been called and the pool has terminated, so results of tasks
	        // finishing during shutdown are still read; the 1-second poll lets the condition be
	        // rechecked.
	        while (running.get()	|| !threadPool.isTerminated() ) {
	            try {
	                Future<Boolean> future = completionService.poll(1, TimeUnit.SECONDS);
	                if (future != null) {
		                Boolean canRunning = future.get();
		                // A task returning false or null shuts the whole server down.
		                if ( canRunning != null && canRunning) 
		                	continue;
		                else 
		                	stop();
	                } 
	                
	            } catch (InterruptedException e) {
                	Thread.currentThread().interrupt();
	                System.out.println("Анализ статуса выполненных задач прерван. " + e.getMessage());
	                stop();
	            
	            } catch (ExecutionException e) {
	                // A task that threw is only logged; the server keeps running.
	                System.out.println(e.getCause().getMessage());
	            }
	        }
	    }).start();
	}


	
	public void start() throws IOException, IllegalArgumentException {
		
		// Each start() adds a hook, but stop() does its work only on the first call, so the hook
		// does nothing after a manual stop.
		Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
		
		// connect() must succeed before start().
		if ( !isConnected() ) { 
			throw new IOException("Ошибка инициализации cервера");
		}
		
		if ( threadPool == null ) {
			throw new IOException("Ошибка инициализации потоков выполнения");
		}

		
		startAcceptThread();
		startTaskResutThread();
    }
	
	

	public void stop() {
	   
		if (running.compareAndSet(true, false)) {

	        System.out.println("Завершение работы сервера...");

	        if (server != null) {
	            try {
	                if (!server.isClosed()) {
	                    server.close();
	                }
	                server = null;
	                
	                System.out.println("Сокет сервера закрыт");
	                
	            } catch (IOException e) {
	                System.out.println("Ошибка при закрытии сокета сервера");
	            }
	        }

	        // Rejects new tasks; tasks already submitted still run.
	        threadPool.shutdown();
            
            if (!threadPool.isTerminated()) {
            	if ( threadPool.getActiveCount() > 0 ) {
		              System.out.println("Ожидание завершения выполняющихся задач (30 c)...");
            	}
            	
	              try {
	                  if (!threadPool.awaitTermination(30, TimeUnit.SECONDS)) {
	                      // After 30 seconds, running tasks are interrupted.
	                      threadPool.shutdownNow();
	                      System.out.println("Время ожидания выполняющихся задач истекло. Задачи завершены принудительно.");
	                  }
	                  
	              } catch (InterruptedException e) {
                      threadPool.shutdownNow();
                      // Restores the interrupt flag after forcing termination.
                      Thread.currentThread().interrupt();
	              }
            }
	            
            System.out.println("Сервер остановлен");
	        
	    }
		
	 }


	
}
