package eye.client.service;

import eye.prop.EditorPropService;

/**
 * The prop lookup that the client's editor pages install: the props of the catalogue, of tickers,
 * of pasted data-set links and of saved formulas, as EditorPropService finds them. It is
 * registered as the MorningstarPropService that PropLookupService.get() asks for.
 */
public class ClientPropService extends EditorPropService {
}
