/*
 * A single-method contract for running a task and reporting its outcome as an NnResponseType.
 */
package socket.server.task;

import java.io.IOException;
import java.net.SocketTimeoutException;

import socket.server.executors.NnResponseType;

public interface IJsonTaskExecutor {
	public NnResponseType excute() throws IllegalArgumentException, SocketTimeoutException, IOException;
}
