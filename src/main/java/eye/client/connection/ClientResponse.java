package eye.client.connection;

import eye.transfer.EyeRecord;

/**
 * Callback for a server request that runs in the background. The reply is kept in response; when
 * useDispatchThread is true the callback is run on the rendering thread, through run().
 */
public abstract class ClientResponse implements Runnable {

	/** the server's reply, set before the callback runs */
	public EyeRecord response;

	public abstract void onComplete(EyeRecord record);

	@Override
	public void run() {
		// response must be set before this runs; onComplete gets it as it is, null included.
		onComplete(response);
	}

	/** whether onComplete must run on the rendering thread, for callbacks that touch widgets */
	public boolean useDispatchThread() {
		// By default onComplete is not moved to the rendering thread.
		return false;
	}

}
