package cn.smssdk;

/**
 * Stand-in for the SMS verification SDK's callback (the SDK itself is not served): the app
 * overrides afterEvent, which SMSSDK calls on the main looper.
 */
public class EventHandler {

	/**
	 * event is SMSSDK.EVENT_GET_VERIFICATION_CODE or EVENT_SUBMIT_VERIFICATION_CODE, result
	 * SMSSDK.RESULT_COMPLETE or RESULT_ERROR; data is the phone, or the Throwable of a failure.
	 */
	public void afterEvent(int event, int result, Object data) {
	}
}
