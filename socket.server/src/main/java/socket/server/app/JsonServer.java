/*
 * Parses the command-line options of the TCP JSON socket server, then builds a JsonSocketServer
 * from the parsed port, charset and timeouts, connects it and starts it. Arguments are checked one
 * by one, and each valid option sets a local value. Any invalid option, or --version or --help,
 * clears canCreateServer, so main returns without opening a socket. The connect, isConnected,
 * start order is needed because start runs only after a successful connect.
 */
package socket.server.app;

import java.nio.charset.Charset;

import socket.server.executors.JsonSocketServer;

//Приложение - TCP socket сервер

public class JsonServer
{
	/**
	 * Printed by the --version option.
	 */
	private static final String version = "1.0.2";

	public static void main(String[] args)
	{
		int port = 0;
		String encoding = null;
		Charset charset = null;
		int timeout = 0;
		int client_timeout = 0;
		int receiveBufferSize = 0;
		
		// Parsing goes on after this is cleared, so every bad argument is reported before main
		// returns.
		boolean canCreateServer = true;

		// Arguments are read left to right, and a repeated option overwrites the earlier value,
		// e.g. "--port=80 --port=8080" leaves 8080. An earlier invalid copy still blocks the
		// start, because nothing sets this flag back to true.
		for (String arg : args)
		{
			if (arg.equals("--version"))
			{
				System.out.println("JsonServer: версия " + version);
				canCreateServer = false;
			}
			else if (arg.equals("--help"))
			{
				System.out.println("Опции (необязательные параметры) запуска программы JsonServer:");
				System.out.println("");
				System.out.println("--port=<номер порта>                   - номер порта сервера (если 0 или параметр отсутствует, то номер порта определяется автоматически)");
				System.out.println("--encoding=<кодировка>                 - кодировка текста JSON-сообщений (например \"cp1251\", \"UTF-8\", \"UTF-16\", \"UTF-16LE\", \"UTF-16BE\")");
				System.out.println("--timeout=<время простоя>              - время простоя сервера [ms] по истечении которого его работа завершается (если 0 или параметр отсутствует, то нет ограничения по времени)");
				System.out.println("--client_timeout=<время чтения/записи> - значение по умолчанию максимального времени ожидания завершения одной конкретной начатой блокирующей операции чтения или записи [ms] по истечении которого считается что удаленный клиент соединения перестал отвечать или отправлять данные (если 0 или параметр отсутствует, то нет ограничения по времени)");
				System.out.println("--version                              - версия программы");
				System.out.println("--help                                 - аргументы запуска программы");
				canCreateServer = false;
			}
			else if (arg.startsWith("--port"))
			{
				String sPort = "";

				try
				{
					// The text after the option name is trimmed before the "=" test, so
					// "--portx=1" leaves "x=1" and is rejected as an invalid parameter.
					sPort = arg.substring("--port".length()).trim();

					if (sPort.startsWith("="))
					{
						sPort = sPort.substring(1).trim();
						// Integer.valueOf throws NumberFormatException for empty or non-numeric
						// text, e.g. "--port=" gives "" and is reported by the catch below.
						port = Integer.valueOf(sPort);

						// 0xFFFF is 65535, the highest TCP port; 0 is accepted and, as the help
						// text says, means the port is chosen automatically.
						if (port < 0 || port > 0xFFFF)
						{
							System.out.println("Недопустимый номер порта " + sPort);
							System.out.println("Укажите номер от 0 до 65535");
							canCreateServer = false;
						}
					}
					else
					{
						System.out.println("Недопустимый параметр " + arg);
						System.out.println("Для справки используйте параметр --help");
						canCreateServer = false;
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					System.out.println("Недопустимый параметр " + arg);
					System.out.println("Для справки используйте параметр --help");
					canCreateServer = false;
				}
				catch (NumberFormatException e)
				{
					System.out.println("Недопустимый номер порта " + sPort);
					canCreateServer = false;
				}
			}
			else if (arg.startsWith("--encoding"))
			{
				String sEncoding = "";

				try
				{
					sEncoding = arg.substring("--encoding".length()).trim();

					if (sEncoding.startsWith("="))
					{
						encoding = sEncoding.substring(1).trim();

						// "--encoding=" or "--encoding= " trims to an empty name and is rejected
						// before any Charset lookup.
						if (encoding.isEmpty())
						{
							System.out.println("Недопустимый параметр " + arg);
							System.out.println("Для справки используйте параметр --help");
							canCreateServer = false;
						}
						else
						{
							try
							{
								// Charset.isSupported throws IllegalCharsetNameException for a
								// malformed name, e.g. one containing spaces; the catch below
								// reports it with the exception message.
								if (Charset.isSupported(encoding))
								{
									charset = Charset.forName(encoding);
								}
								else
								{
									System.out.println("Кодировка не поддерживается " + encoding);
									canCreateServer = false;
								}
							}
							catch (Exception e)
							{
								System.out.println("Недопустимый тип кодировки " + encoding);
								System.out.println(e.getMessage());

								canCreateServer = false;
							}
						}
					}
					else
					{
						System.out.println("Недопустимый параметр " + arg);
						System.out.println("Для справки используйте параметр --help");
						canCreateServer = false;
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					System.out.println("Недопустимый параметр " + arg);
					System.out.println("Для справки используйте параметр --help");
					canCreateServer = false;
				}
			}
			else if (arg.startsWith("--timeout"))
			{
				String sTimeout = "";

				try
				{
					sTimeout = arg.substring("--timeout".length()).trim();
					if (sTimeout.startsWith("="))
					{
						sTimeout = sTimeout.substring(1).trim();
						// A value of 0 means no idle limit; negative values are rejected just
						// below.
						timeout = Integer.valueOf(sTimeout);

						if (timeout < 0)
						{
							System.out.println("Недопустимый таймаут " + sTimeout);
							canCreateServer = false;
						}
					}
					else
					{
						System.out.println("Недопустимый параметр " + arg);
						System.out.println("Для справки используйте параметр --help");
						canCreateServer = false;
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					System.out.println("Недопустимый параметр " + arg);
					System.out.println("Для справки используйте параметр --help");
					canCreateServer = false;
				}
				catch (NumberFormatException e)
				{
					System.out.println("Недопустимый таймаут " + sTimeout);
					canCreateServer = false;
				}
			}
			else if (arg.startsWith("--client_timeout"))
			{
				String sClientTimeout = "";

				try
				{
					// This branch is reached only for --client_timeout, because "--client_timeout"
					// does not start with "--timeout" and so skips the branch above.
					sClientTimeout = arg.substring("--client_timeout".length()).trim();
					if (sClientTimeout.startsWith("="))
					{
						sClientTimeout = sClientTimeout.substring(1).trim();
						client_timeout = Integer.valueOf(sClientTimeout);

						if (client_timeout < 0)
						{
							System.out.println("Недопустимый таймаут операций чтения/записи " + sClientTimeout);
							canCreateServer = false;
						}
					}
					else
					{
						System.out.println("Недопустимый параметр " + arg);
						System.out.println("Для справки используйте параметр --help");
						canCreateServer = false;
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					System.out.println("Недопустимый параметр " + arg);
					System.out.println("Для справки используйте параметр --help");
					canCreateServer = false;
				}
				catch (NumberFormatException e)
				{
					System.out.println("Недопустимый таймаут операций чтения/записи " + sClientTimeout);
					canCreateServer = false;
				}
			}
		}

		// Returns before any server object or socket is created.
		if (canCreateServer == false)
		{
			return;
		}

		// Without a valid --encoding, the JVM default charset is used for JSON text.
		if (charset == null)
		{
			charset = Charset.defaultCharset();
		}

		// receiveBufferSize is still 0 here because no option sets it.
		JsonSocketServer server = new JsonSocketServer(port, charset, timeout, client_timeout, receiveBufferSize);

		try
		{
			server.connect();

			// start is called only when connect leaves the server connected; otherwise main ends
			// silently.
			if (server.isConnected())
			{
				System.out.println("Сервер подключен к порту " + server.getPort());
				server.start();
			}
		}
		catch (Exception e)
		{
			// Any exception from connect or start ends main after printing only its message.
			System.out.println(e.getMessage());
		}
	}
}
