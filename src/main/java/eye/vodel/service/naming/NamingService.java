package eye.vodel.service.naming;

import eye.service.EyeService;
import eye.util.StringUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

import java.util.HashMap;

/**
 * Makes up names that no vodel in the environment holds yet, such as "textBox_1".
 */
public class NamingService extends EyeService {

	/** prefix -> last number used */
	private final HashMap<String, Integer> numbers = new HashMap<String, Integer>();

	/** names the vodel after its type, e.g. a TextBoxVodel gets "textBox_1" */
	public void createName(Vodel vodel) {
		// A type "TextBox" gives "textBox_1".
		vodel.setName(createName(StringUtil.lowerCaseFirstLetter(vodel.getType())));
	}

	/** a new unused name, "var_1", "var_2" and so on */
	@Override
	public String getName() {
		return createName("var");
	}

	@Override
	protected void init() {
		// Every counter starts again at 1.
		numbers.clear();
	}

	/**
	 * synchronized, so two callers never get the same number for one prefix.
	 */
	private synchronized String createName(String prefix) {
		String name;
		do {
			int next = numbers.getOrDefault(prefix, 0) + 1;
			numbers.put(prefix, next);
			name = prefix + "_" + next;
		} while (Env.get(name) != null);
		return name;
	}

}
