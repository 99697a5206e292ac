/**
 * Declares the socket server module, its library dependencies and the packages opened for
 * reflection.
 */
module socket.server
{
	requires com.google.gson;
	requires com.google.errorprone.annotations;
	requires org.apache.commons.io;
	requires archive;
	requires java.base;

	//открываем пакеты для рефлексии
	opens socket.server.executors;
	opens socket.server.task;
}
