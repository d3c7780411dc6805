/*
 * Defines four shared string keys for follow-with-simulator, position-size, last-update and
 * ignore-cash metadata.
 */
package eye;

public class EyeMetaInfo {
	public final static String META_FOLLOW = "meta-follow-with-sim";
	public final static String META_FOLLOW_POS_SIZE = "meta-follow-pos-size";
	public final static String SERVER_FOLLOW_LAST_UPDATE = "follow-last-update";
	public final static String IGNORE_CASH = "meta-ignore-cash";
	
}
