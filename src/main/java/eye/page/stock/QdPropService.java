/*
 * Service registered globally and not critical. Its init looks up the property lookup service and
 * the versioned REST service and keeps references to them.
 */
package eye.page.stock;

import eye.client.service.stock.VersionedRestService;
import eye.prop.EditorPropService;
import eye.prop.PropLookupService;
import eye.service.ServiceEnv;
import eye.transfer.RestXmlService;

public class QdPropService extends RestXmlService {

	VersionedRestService restSrv;

	EditorPropService mornSrv;

	public QdPropService() {
		super();
		globalService = true;
	}

	public static QdPropService get() {
		// Resolved through ServiceEnv rather than constructed directly.
		return ServiceEnv.get().requireService(QdPropService.class);
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	@Override
	protected void init() {
		mornSrv = PropLookupService.get();
		// The cast assumes VersionedRestService.get returns a VersionedRestService.
		restSrv = (VersionedRestService) VersionedRestService.get();
	}


}
