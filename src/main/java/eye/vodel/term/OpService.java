package eye.vodel.term;

import eye.prop.PropMap;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.util.NamedMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The registry of operators. Every operator is found by name in allOperators; the ones a user
 * picks (registered with register) are also kept by the type they give in subroutines, which is
 * where suggestions and typed lookups search. Roots and value operators are only registered
 * globally, so they are found by name but never offered.
 */
public abstract class OpService extends EyeService {

	public NamedMap<Operator> allOperators;

	public PropMap<Operator> subroutines;

	/** the op service of the current env, with its operators built */
	public static OpService get() {
		OpService service = ServiceUtil.requireService(OpService.class);
		// Ready before it is returned, so callers see the built operators.
		service.ready();
		return service;
	}

	/** adds a user-picked operator to the op service of the current env */
	public static void register(Operator op) {
		OpService service = get();
		// The owner is set before register, so the operator goes into subroutines; globalRegister
		// then makes it known by name as well.
		op.owner = service.subroutines;
		op.register();
		service.globalRegister(op);
	}

	/** the user operators, by rank */
	public List<Operator> getUserList() {
		List<Operator> list = new ArrayList<Operator>();
		for (Operator op : allOperators) {
			if (op.isUserOp()) {
				list.add(op);
			}
		}
		// Lowest rank first; the sort is stable, so equal ranks keep the order of allOperators.
		list.sort(Comparator.comparingInt(op -> op.rank));
		return list;
	}

	/** makes the operator known by name only */
	public void globalRegister(Operator op) {
		allOperators.put(op);
	}

	/** starts from empty registries; subclasses then build and register their operators */
	@Override
	protected void init() {
		// Both maps are replaced, dropping every operator registered before.
		allOperators = new NamedMap<Operator>();
		subroutines = new PropMap<Operator>("operators");
	}
}
