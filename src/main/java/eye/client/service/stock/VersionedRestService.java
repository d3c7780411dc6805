/*
 * Fetch service built with the client's version constant, with a static accessor that requires the
 * registered instance from ServiceUtil.
 */
package eye.client.service.stock;

import eye.EyeConstants;
import eye.service.ServiceUtil;
import eye.transfer.FetchService;

public class VersionedRestService extends FetchService {

	public VersionedRestService() {
		super(EyeConstants.VERSION);
	}
	
	public static FetchService get() {
		return ServiceUtil.reqService(VersionedRestService.class);
	}
	
	

}
