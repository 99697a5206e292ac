package conv.to_csv.we.app;

import app_params.NAppState;

/**
 *
 * NB! Для использования в различных потоках!
 *
 */

public interface IImportState {
    /**
     * May be called from the conversion thread, so implementations must hand UI work to the FX
     * thread.
     */
    public void onSetState(NAppState state);
    public void onSetErrorState(Exception e);
    public void onSetErrorState(String msg, Exception e);
}
