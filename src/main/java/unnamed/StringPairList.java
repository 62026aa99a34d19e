/*
 * Keeps an ordered list of string pairs without repeats, with the most recently added pair last.
 */
package unnamed;

import java.util.Vector;

public final class StringPairList
{
	private final Vector pairs;

	public StringPairList(int size)
	{
		pairs = new Vector(size);
	}

	public final int size()
	{
		return pairs.size();
	}

	public final String[] get(int index)
	{
		return (String[])pairs.elementAt(index);
	}

	public final void addPair(String firstString, String secondString)
	{
		String pair[];
		int length = size();

		for (int index = 0; index < length; ++index)
		{
			pair = get(index);

			// A re-added pair moves to the end: adding (a,b) to [(a,b),(c,d)] gives [(c,d),(a,b)];
			// stopping at the first match is enough because addPair never leaves two copies.
			if (pair[0].equals(firstString) && pair[1].equals(secondString))
			{
				// Found match
				pairs.removeElementAt(index); // Remove it
				break;
			}
		}

		// Add pair to end of list
		pairs.addElement(new String[]{firstString, secondString});
	}
}
