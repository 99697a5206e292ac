/*
 * Exposes the integer identifier of a log group through getID.
 */
package logging;

public interface ILogGroupId {
    int getID();
}
