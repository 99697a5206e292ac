/**
 * Declares the archive module, which reads Commons IO and exports the zalnovik and zip_utils
 * packages.
 */
module archive
{
	requires org.apache.commons.io;

	exports zalnovik;
	exports zip_utils;
}
