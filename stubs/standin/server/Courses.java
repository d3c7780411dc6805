// Stand-in for the program's back-end server, written from the client's call sites only.
package standin.server;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Courses: a professor's course has a code students join it by, its members and its homeworks.
 * A homework is a screener the professor sets (the template); each member gets a copy of it to
 * work on, whose submitted score is the member's grade. Public courses are the tutorials every
 * account may join.
 */
final class Courses {

	private static final String GRADE = "meta-homework-grade";

	private final StandInServer server;

	Courses(StandInServer server) {
		this.server = server;
	}

	void register() {
		server.route("CourseControl/createCourse", this::createCourse);
		server.route("CourseControl/getHomeworks", this::getHomeworks);
		server.route("CourseControl/getHomeworksForImport", this::getHomeworksForImport);
		server.route("CourseControl/importHomework", this::importHomework);
		server.route("CourseControl/removeMember", this::removeMember);
		server.route("CourseControl/workOnHomework", this::workOnHomework);
		server.route("AccountControl/getCourses", this::getCourses);
		server.route("AccountControl/joinCourse", this::joinCourse);
	}

	/** the course page's tables: its students, their grades and their portfolios */
	EyeRecord tables(RecordStore.Entry course) {
		EyeRecord out = new EyeRecord();
		out.add(students(course));
		out.add(grades(course));
		out.add(portfolios(course));
		return out;
	}

	private Object createCourse(Call call) {
		String name = call.requireParam("name").trim();
		EyeRecord body = new EyeRecord();
		body.setLabel(name);
		body.set("course-name", name);
		RecordStore.Entry course = server.store.create(call.account.name, EyeType.course, body);
		ensureCode(course);
		EyeRecord reply = course.toClient();
		reply.set("code", course.meta.get("code"));
		return reply;
	}

	/** gives a course saved from its page the code, member list and homework list it needs */
	void ensureCode(RecordStore.Entry course) {
		synchronized (server.store) {
			if (course.meta.get("code") == null) {
				course.meta.set("code", course.label().toLowerCase().replaceAll("[^a-z0-9]+", "-") + "-" + course.id);
				course.meta.set("members", new ArrayList<>());
				course.meta.set("homeworks", new ArrayList<>());
				server.store.touch(course);
			}
		}
	}

	private Object getHomeworks(Call call) {
		RecordStore.Entry course = server.store.requireOwn(call.requireLong("courseId"), call);
		EyeRecord reply = new EyeRecord();
		reply.add(grades(course));
		return reply;
	}

	/** the homeworks the caller may set (a screener has no grading criteria, which every homework's report needs) */
	private Object getHomeworksForImport(Call call) {
		EyeTable table = new EyeTable("listings");
		table.addColumn("label", EyeType.String);
		table.addColumn("description", EyeType.String);
		table.addColumn("owner", EyeType.String);
		table.addColumn("id", EyeType.Long);
		table.addColumn("type", EyeType.String);
		for (RecordStore.Entry entry : server.store.visible(call.account, Arrays.asList(EyeType.homework))) {
			boolean own = entry.account.equals(call.account.name);
			boolean shared = entry.account.equals(Accounts.GLOBAL) || Boolean.TRUE.equals(entry.body.get("meta-public-homework"));
			boolean copy = entry.meta.get("templateId") != null;
			if ((own || shared) && !copy) {
				table.addRow(entry.label(), entry.description(), entry.account, entry.id, entry.type.name());
			}
		}
		EyeRecord reply = new EyeRecord();
		reply.add(table);
		return reply;
	}

	private Object importHomework(Call call) {
		RecordStore.Entry course = server.store.requireOwn(call.requireLong("courseId"), call);
		if (course.type != EyeType.course) {
			throw StandInException.user(course.label() + " is not a course");
		}
		RecordStore.Entry source = server.store.require(call.requireLong("homeworkId"), call);
		RecordStore.Entry template = server.store.create(call.account.name, EyeType.homework, source.body);
		synchronized (server.store) {
			template.meta.set("courseId", course.id);
			template.meta.set("template", true);
			server.store.touch(template);
			List<Object> homeworks = list(course.meta.get("homeworks"));
			homeworks.add(template.id);
			course.meta.set("homeworks", homeworks);
			server.store.touch(course);
		}
		for (String member : RecordStore.members(course)) {
			copyFor(member, template);
		}
		return template.toClient();
	}

	private Object removeMember(Call call) {
		RecordStore.Entry course = server.store.requireOwn(call.requireLong("courseId"), call);
		String student = call.requireParam("studentAccount");
		synchronized (server.store) {
			List<Object> members = list(course.meta.get("members"));
			if (!members.remove(student)) {
				throw StandInException.user(student + " is not in " + course.label());
			}
			course.meta.set("members", members);
			server.store.touch(course);
			for (RecordStore.Entry copy : server.store.own(student, EyeType.homework)) {
				if (course.id == longOf(copy.meta.get("courseId"))) {
					server.store.delete(copy);
				}
			}
		}
		EyeRecord reply = new EyeRecord();
		reply.set("userMessage", "Removed " + student + " from " + course.label());
		return reply;
	}

	/** the caller's copy of a homework to work on; the professor gets the homework itself */
	private Object workOnHomework(Call call) {
		RecordStore.Entry homework = server.store.require(call.requireLong("homeworkId"), call);
		if (homework.account.equals(call.account.name) || homework.meta.get("template") == null) {
			return homework.toClient();
		}
		for (RecordStore.Entry copy : server.store.own(call.account.name, EyeType.homework)) {
			if (longOf(copy.meta.get("templateId")) == homework.id) {
				return copy.toClient();
			}
		}
		return copyFor(call.account.name, homework).toClient();
	}

	private Object getCourses(Call call) {
		EyeTable table = new EyeTable("listings");
		table.addColumn("label", EyeType.String);
		table.addColumn("name", EyeType.String);
		for (RecordStore.Entry course : server.store.visible(call.account, Arrays.asList(EyeType.course))) {
			if (Boolean.TRUE.equals(course.meta.get("public")) && course.meta.get("code") != null) {
				table.addRow(course.label(), course.meta.get("code").toString());
			}
		}
		EyeRecord reply = new EyeRecord();
		reply.add(table);
		return reply;
	}

	private Object joinCourse(Call call) {
		String code = call.requireParam("course").trim();
		RecordStore.Entry course = null;
		for (RecordStore.Entry entry : server.store.all()) {
			Object entryCode = entry.meta.get("code");
			// the course page's "course-name" is the class code the professor gives the students
			Object courseName = entry.body.get("course-name");
			if (entry.type == EyeType.course && (code.equalsIgnoreCase(String.valueOf(entryCode))
					|| code.equalsIgnoreCase(String.valueOf(courseName).trim()))) {
				course = entry;
			}
		}
		if (course == null) {
			throw StandInException.user("No course has the code " + code);
		}
		synchronized (server.store) {
			List<Object> members = list(course.meta.get("members"));
			if (!members.contains(call.account.name)) {
				members.add(call.account.name);
			}
			course.meta.set("members", members);
			server.store.touch(course);
		}
		String studentId = call.param("studentId");
		if (studentId != null) {
			EyeRecord page = new EyeRecord();
			page.setLabel(call.account.label);
			page.setDescription(call.account.description);
			page.set("sendEmail", call.account.sendEmail);
			page.set("tearSheet", call.account.tearSheet);
			page.set("studentId", studentId);
			server.accounts.update(call.account, page);
		}
		for (Object id : list(course.meta.get("homeworks"))) {
			RecordStore.Entry template = server.store.get(longOf(id));
			if (template != null && !hasCopy(call.account.name, template)) {
				copyFor(call.account.name, template);
			}
		}
		EyeRecord reply = new EyeRecord();
		reply.setId(course.id);
		reply.setLabel(course.label());
		return reply;
	}

	private boolean hasCopy(String account, RecordStore.Entry template) {
		for (RecordStore.Entry copy : server.store.own(account, EyeType.homework)) {
			if (longOf(copy.meta.get("templateId")) == template.id) {
				return true;
			}
		}
		return false;
	}

	private RecordStore.Entry copyFor(String account, RecordStore.Entry template) {
		EyeRecord body = RecordStore.clean(template.body);
		body.remove(GRADE);
		body.remove("meta-submitted-on");
		RecordStore.Entry copy = server.store.create(account, EyeType.homework, body);
		synchronized (server.store) {
			copy.meta.set("courseId", template.meta.get("courseId"));
			copy.meta.set("templateId", template.id);
			server.store.touch(copy);
		}
		return copy;
	}

	private EyeTable students(RecordStore.Entry course) {
		EyeTable table = new EyeTable("student-table");
		table.addColumn("owner", EyeType.String);
		table.addColumn("label", EyeType.String);
		table.addColumn("email", EyeType.String);
		table.addColumn("student id", EyeType.String);
		table.addColumn("last login", EyeType.DateTime);
		for (String member : RecordStore.members(course)) {
			Accounts.Account account = server.accounts.get(member);
			table.addRow(member, account == null ? member : account.label, member,
					account == null ? null : account.studentId,
					account == null || account.lastLogin == null ? null : account.lastLogin.getTime());
		}
		return table;
	}

	/** a row per member: who, when last seen, and the grade of each homework (NaN until submitted) */
	private EyeTable grades(RecordStore.Entry course) {
		EyeTable table = new EyeTable("grade-table");
		table.addColumn("owner", EyeType.String);
		table.addColumn("label", EyeType.String);
		table.addColumn("email", EyeType.String);
		table.addColumn("last login", EyeType.DateTime);
		List<RecordStore.Entry> templates = new ArrayList<>();
		for (Object id : list(course.meta.get("homeworks"))) {
			RecordStore.Entry template = server.store.get(longOf(id));
			if (template != null) {
				templates.add(template);
				table.addColumn(template.label() + " grade", EyeType.Float);
			}
		}
		for (String member : RecordStore.members(course)) {
			Accounts.Account account = server.accounts.get(member);
			Object[] row = new Object[table.getColumnCount()];
			row[0] = member;
			row[1] = account == null ? member : account.label;
			row[2] = member;
			row[3] = account == null || account.lastLogin == null ? null : account.lastLogin.getTime();
			for (int h = 0; h < templates.size(); h++) {
				row[4 + h] = Double.NaN;
				for (RecordStore.Entry copy : server.store.own(member, EyeType.homework)) {
					if (longOf(copy.meta.get("templateId")) == templates.get(h).id && copy.body.get(GRADE) instanceof Number) {
						row[4 + h] = ((Number) copy.body.get(GRADE)).doubleValue();
					}
				}
			}
			table.addRow(row);
		}
		return table;
	}

	private EyeTable portfolios(RecordStore.Entry course) {
		EyeTable table = new EyeTable("portfolios");
		table.addColumn("id", EyeType.Long);
		table.addColumn("owner", EyeType.String);
		table.addColumn("label", EyeType.String);
		table.addColumn("value", EyeType.Float);
		for (String member : RecordStore.members(course)) {
			Object[] summary = server.portfolios.activeSummary(member);
			if (summary == null) {
				table.addRow(0L, member, "no portfolio", Double.NaN);
			} else {
				table.addRow(summary[0], member, summary[1], summary[2]);
			}
		}
		return table;
	}

	private static List<Object> list(Object value) {
		List<Object> out = new ArrayList<>();
		if (value instanceof List) {
			out.addAll((List<?>) value);
		}
		return out;
	}

	private static long longOf(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : -1;
	}
}
