package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The CellmateGroup class represents a group of members, each identified
 * by a member ID and a cell number.
 */
public final class CellmateGroup extends Packet
{
	/** Name of the group. */
	public String groupName;

	/** List of all group members, identified by their cell numbers. */
	private Vector members = new Vector();

	/* ID to assign to the next member added to the group. */
	private int nextMemberId;

	/** Creates a new group message object. */
	public CellmateGroup(int packetType)
	{
		super(packetType, true);
	}

	/** Creates a copy of the passed object, without its members. */
	public CellmateGroup(CellmateGroup group)
	{
		this(2);
		timestamp = group.timestamp;
		groupName = group.groupName;
		nextMemberId = group.nextMemberId;
	}

	/** Creates a new group message object. */
	public CellmateGroup()
	{
		this(1);
		members = new Vector(); // Initialize members
	}

	/** Returns the current number of members in the group. */
	public final int memberCount()
	{
		return members.size();
	}

	/** Returns the KeyValue object referred to by the passed member index. */
	public final KeyValue getMember(int index)
	{
		return (KeyValue)members.elementAt(index);
	}

	/** Returns the KeyValue object referred to by the passed member ID or
	 * generates an error. */
	public final KeyValue findMemberById(int memberId) throws AppException
	{
		for (int index = 0, count = memberCount(); index < count; ++index)
		{
			KeyValue member = getMember(index);

			if (member.type == memberId)
				return member;
		}

		throw new AppException("Could not verify group membership for the member ID: " + memberId);
	}

	/**
	 * Creates a new member entry and assigns it the next member ID.
	 */
	public final KeyValue addMember(String memberName, String cellNumber) throws AppException
	{
		// IDs are never reused, so the cap counts past members too: IDs 0 to 254 allow at most 255
		// additions, and the next ID, 255 at most, still fits the byte it is stored in.
		if (nextMemberId >= 255)
			throw new AppException("Failed to add member.", "Reached maximum number of members allowed in a group. A group may mot contain more than 255 members INCLUDING past members who since have left the group.");

		KeyValue member = new KeyValue(memberName, cellNumber);
		member.type = nextMemberId;
		insertMember(member);
		++nextMemberId;
		return member;
	}

	/*
	 * Private member insert routine, verifies unique value and overflow
	 * condition before to prevent wrong additions.
	 */
	private void insertMember(KeyValue member) throws AppException
	{
		// The limit matches the single unsigned byte used to serialize the ID.
		if (member.type > 255)
			throw new AppException("Failed to add member.", "Reached maximum number of members allowed in a group. A group may mot contain more than 255 members INCLUDING past members who since have left the group.");
		else if (member.type < 0)
			throw new AppException("Failed to add member.", "Attempt to add member with invalid member id in a group. Member cell No: " + member.value);

		KeyValue old;
		int count = memberCount();

		for (int index = 0; index < count; ++index)
		{
			old = getMember(index);

			// Cell numbers and member IDs must each be unique within the group.
			if (member.value.equals(old.value))
				throw new AppException("Failed to add member.", "Attempt to add member with duplicate cell number in a group. Member cell No: " + member.value);
			else if (member.type == old.type)
				throw new AppException("Failed to add member.", "Attempt to add member with duplicate member id in a group. Member cell No: " + member.value);
		}

		members.addElement(member);
	}

	/*
	 * Merge routine to add members from a second group definition.
	 * Verifies unique value and overflow conditions to prevent wrong additions.
	 */
	public final void mergeMembers(CellmateGroup membersGroup) throws AppException
	{
		KeyValue member;
		int count = membersGroup.memberCount();
		// For performance, pre-allocate extra buffer space for members
		members.ensureCapacity(members.size() + count + 2);

		for (int index = 0; index < count; ++index)
		{
			// Only IDs at or above this group's next ID are new; lower ones were assigned before
			// and are refused.
			if ((member = membersGroup.getMember(index)).type < nextMemberId)
			{
				// This member ID has already been used. It can't be added anymore.
				throw new AppException("Failed to add member.", "Attempt to add member with duplicate member id in a group. Member cell No: " + member.value);
			}

			// Will do regular insert processing
			insertMember(member);
		}

		// Update ID history
		nextMemberId = membersGroup.nextMemberId;
	}

	/**
	 * Removes the member referred to by the passed index and returns it.
	 */
	public final KeyValue removeMember(int memberIndex)
	{
		KeyValue member = getMember(memberIndex);
		members.removeElementAt(memberIndex);
		return member;
	}

	/**
	 * Removes every member whose cell number is listed in the passed
	 * record. This method does not change the next member ID.
	 */
	public final void removeMembers(GroupRecord membersGroup)
	{
		String cell;
		int memberIndex, count = membersGroup.getMemberCount();

		for (int index = 0; index < count; ++index)
		{
			cell = membersGroup.getMember(index);

			// Uses the same suffix matching as indexOfCell, so a short cell may remove a member
			// whose number only ends with it.
			if ((memberIndex = indexOfCell(cell)) != -1)
				removeMember(memberIndex);
		}
	}

	/** Finds the index of a group member given their cell number, or -1 if
	 * not found. The matching process performs exact and partial matching. */
	public final int indexOfCell(String cell)
	{
		int count = memberCount();
		KeyValue member;

		// Try exact matching first
		for (int index = 0; index < count; ++index)
		{
			member = getMember(index);

			if (member.value.equals(cell))
				return index;
		}

		// Try partial matching if no exact match was found
		for (int index = 0; index < count; ++index)
		{
			member = getMember(index);

			// A local number such as 5551234 matches a stored +15555551234; the first such suffix
			// match wins.
			if (member.value.endsWith(cell))
				return index;
		}

		return -1;
	}

	/** Returns true if the provided cell corresponds to current group
	 * membership, false otherwise. This test uses the exact and partial
	 * matching performed by indexOfCell() method. */
	public final boolean hasCell(String cell)
	{
		return (indexOfCell(cell) != -1);
	}

	/** Finds the KeyValue object referred to by the passed cell number,
	 * or null if unavailable. The matching process performs exact or
	 * partial matching. */
	public final KeyValue findMember(String cell) throws AppException
	{
		int index;

		if ((index = indexOfCell(cell)) != -1)
			return getMember(index);

		return null;
	}

	/** Returns the KeyValue object corresponding to the provided cell number
	 * in the group membership or generates an error otherwise. The matching
	 * process performs exact and partial matching. */
	public final KeyValue getMemberByCell(String cell) throws AppException
	{
		int index;

		if ((index = indexOfCell(cell)) != -1)
			return getMember(index);

		throw new AppException("Could not verify group membership for the cell no: " + cell);
	}

	/** Returns the KeyValue object representing the next group member. */
	public final KeyValue nextMember(KeyValue member) throws AppException
	{
		int count = memberCount();
		for (int index = 0; index < count; ++index)
		{
			// Identity comparison: the argument must be the very object held in this group.
			if (getMember(index) == member)
			{
				if (index == count - 1)
					return getMember(0);

				return getMember(index + 1);
			}
		}

		throw new AppException("Could not verify group membership for the cell no: " + member.value);
	}

	/** Reinitializes the object to its default state, as if created from
	 * new. */
	public final void reset()
	{
		super.reset();
		groupName = null;
		members.removeAllElements();
		nextMemberId = 0;
	}

	/** Populates the member records into this packet from the provided
	 * stream. */
	public final void readFrom(DataInputStream input) throws IOException
	{
		try
		{
			reset();
			// Read the group members
			timestamp = input.readLong();
			nextMemberId = input.readUnsignedByte();
			groupName = input.readUTF();

			// Members are read until the stream is empty, so the group must be the last data in
			// the buffer.
			while (input.available() > 0)
			{
				KeyValue member = new KeyValue();
				member.readFrom(input);
				insertMember(member);
			}
		}
		catch (AppException p)
		{
			// Duplicate or out-of-range members in stored data surface as an IOException.
			throw new IOException(p.getMessage()); // Validation error
		}
	}

	/** Writes the specified group's members into the record buffer. */
	public final void writeTo(DataOutputStream output) throws IOException
	{
		output.writeLong(timestamp);
		output.writeByte(nextMemberId);
		output.writeUTF(groupName);

		for (int index = 0, count = memberCount(); index < count; ++index)
			getMember(index).writeTo(output);
	}

	public final void appendTo(StringBuffer sb)
	{
		if (super.type == 1)
			sb.append("Cellmate group announcement");
		else if (super.type == 2)
			sb.append("New members joining group");

		sb.append(' ');
		sb.append(groupName);
	}
}
