// Test recorder for the engine stand-in (stubs/native/androidplatformjni.c): keeps, in order, each call that the Java side makes into the native engine.
package stubs;

import java.util.ArrayList;
import java.util.List;

public final class EngineRecord
{
	private static final List<String> NAMES = new ArrayList<String>();
	private static final List<Object[]> ARGS = new ArrayList<Object[]>();

	private EngineRecord()
	{
	}

	/** Called by the engine stand-in with the method's name and its arguments (handle first, boxed). */
	public static synchronized void add(String name, Object[] args)
	{
		NAMES.add(name);
		ARGS.add(args);
	}

	/** The arguments of each call with this name, in call order. */
	public static synchronized List<Object[]> calls(String name)
	{
		List<Object[]> result = new ArrayList<Object[]>();
		for (int i = 0; i < NAMES.size(); i++)
			if (NAMES.get(i).equals(name))
				result.add(ARGS.get(i));
		return result;
	}

	/** The names of all calls, in call order. */
	public static synchronized List<String> names()
	{
		return new ArrayList<String>(NAMES);
	}

	public static synchronized void clear()
	{
		NAMES.clear();
		ARGS.clear();
	}
}
