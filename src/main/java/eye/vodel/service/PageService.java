package eye.vodel.service;

import eye.service.EyeService;

/**
 * A service whose requests belong to the page shown: they are cancelled when the page goes away.
 */
public abstract class PageService extends EyeService {

}
