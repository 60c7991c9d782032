public final class ScriptInterpreter
{
	private int nodeCount;

	int currentNode;

	private int rootNode;

	private int[] nodeIds;

	private short[] nodeTargets;

	private short[] nodeEnds;

	private short[] flagEnds;

	private short[] childEnds;

	private int[] childValues;

	private boolean[] childActive;

	private boolean[] nodeEvaluated;

	private short[] childLinks;

	private int[] childCounts;

	private byte[] nodeFlags;

	private int[] valueStack;

	private int stackTop;

	private int startNode;

	private int pendingNode;

	private boolean[] flags = new boolean[22];

	private int[] registers = new int[56];

	private boolean firstPass = true;

	private int[] validIds;

	private int[][] slots = new int[63][];

	static int[] tableA;

	static int[] tableB;

	private static int[][] partsA;

	private static int[][] partsB;

	private static int[][] cacheA;

	private static int[][] cacheB;

	private static int[] depth;

	private static int nestLevel;

	private static int callCount;

	private static int allocated = 0;

	private static final int TRUE_VALUE;

	private static final int FALSE_VALUE;

	private static int result;

	private void reset()
	{
		Game.nodeOwners = null;
		nodeEnds = null;
		flagEnds = null;
		childEnds = null;
		childValues = null;
		childActive = null;
		childLinks = null;
		childCounts = null;
		nodeFlags = null;
		valueStack = null;
		stackTop = 0;
		nodeIds = null;
		nodeTargets = null;
		currentNode = -1;
		startNode = -1;
		pendingNode = -1;
		clearOutputs();
	}

	final void resetAll()
	{
		reset();
		for (int i = 0; i < registers.length; i++) registers[i] = 0;
		for (int i = 0; i < flags.length; i++) flags[i] = false;
		clearOutputs();
	}

	/**
	 * Runs the root conditions unless a jump is pending, then steps through the chain of
	 * pass-through nodes from the target of id. currentNode ends on the last of them, or -1 if
	 * there are none.
	 */
	final void seek(int id)
	{
		flags[19] = false;
		clearOutputs();
		if (rootNode != -1 && pendingNode < 0) {
			applyNodeFlags(rootNode);
		}
		startNode = indexOfId(id);
		currentNode = -1;
		for (int node = getNodeTarget(startNode);
				node != -1 && node < nodeCount
				&& (nodeFlags[(node << 2) + 3] & 1) == 1;
				node = nextSibling(currentNode)) {
			currentNode = node;
			updateNode(currentNode);
		}
		// A jump set by opcode 39 is used only once.
		pendingNode = -1;
	}

	final int getOutput()
	{
		if (slots[4] != null) return slots[4][0];
		else return -1;
	}

	final int getOutputAt(int index)
	{
		if (slots[4] != null) return slots[4][index];
		else return -1;
	}

	final void setOutput(int slot, int value)
	{
		if (slots[slot] == null || slots[slot].length != 1) slots[slot] = new int[1];
		slots[slot][0] = value;
	}

	final int getOutputValue(int slot)
	{
		if (slots[slot] != null && slots[slot].length > 0) return slots[slot][0];
		else return 0;
	}

	/**
	 * The caller gets its own copy, or null when the slot was never filled.
	 */
	final int[] copyOutput(int index)
	{
		if (slots[index] == null) return null;
		int[] copy = new int[slots[index].length];
		System.arraycopy(slots[index], 0, copy, 0, copy.length);
		return copy;
	}

	/**
	 * Only zeroes the contents; slot arrays keep their lengths.
	 */
	private void clearOutputs()
	{
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				for (int j = 0; j < slots[i].length; j++) slots[i][j] = 0;
			}
		}
	}

	/**
	 * Runs each active child's conditions without writes and reads the first word of the given
	 * slot. The array is sized by the child count; if a link comes back -1, the remaining entries
	 * stay 0.
	 */
	final int[] collectValues(int index)
	{
		if (currentNode == -1 || (nodeFlags[(currentNode << 2) + 2] & 1) != 1)
			return null;
		int[] values = new int[childCounts[currentNode]];
		int count = 0;
		for (int i = 0; i < childCounts[currentNode]; i++) {
			setOutput(index, 0);
			int child;
			if ((child = childAt(currentNode, i)) != -1) {
				clearNodeRange(child);
				if (copyOutput(index) != null) {
					values[count++] = copyOutput(index)[0];
				}
				else {
					values[count++] = 0;
				}
			}
			else break;
		}
		clearNodeRange(currentNode);
		return values;
	}

	final int getChildCount()
	{
		if (currentNode == -1 || (nodeFlags[(currentNode << 2) + 2] & 1) != 1)
			return 0;
		return childCounts[currentNode];
	}

	final void selectChild(int index)
	{
		if (currentNode == -1 || index < 0
				|| index >= childCounts[currentNode]
				|| (nodeFlags[(currentNode << 2) + 2] & 1) != 1)
			return;
		clearNodeRange(childAt(currentNode, index));
	}

	final boolean moveToChild(int index)
	{
		int prevNode = currentNode;
		if (currentNode == -1 || (nodeFlags[(currentNode << 2) + 2] & 1) != 1
				|| index < 0 || index >= childCounts[currentNode])
			return false;
		currentNode = childAt(currentNode, index);
		updateNode(currentNode);
		// Records the node this one was entered from.
		Game.nodeOwners[currentNode] = (short) prevNode;
		GloftNEDA.playSound(26, 1);
		return true;
	}

	/**
	 * For each choice, plays the child chain from a snapshot and records how much register 0
	 * changed. The snapshot is then restored so choices do not affect each other.
	 */
	final int[] evaluateChildren(int mode, int[] ids)
	{
		validIds = ids;
		if (currentNode == -1 || (nodeFlags[(currentNode << 2) + 2] & 1) != 1)
			return null;
		firstPass = false;
		int[] snapshot = snapshotState();
		int[] results = new int[childCounts[currentNode]];
		int pos = 0;
		int base = registers[0];
		for (int i = 0; i < childCounts[currentNode]; i++) {
			selectChild(i);
			int child = childAt(currentNode, i);
			do {
				updateNode(child);
			} while ((child = nextSibling(child)) != -1
					&& child < nodeCount
					&& (nodeFlags[(child << 2) + 3] & 1) == 1);
			results[pos++] = registers[0] - base;
			loadValues(snapshot);
		}
		firstPass = true;
		return results;
	}

	/**
	 * Walks every path from the node of id. tableA follows the path with the smallest register 0
	 * total, kept only when below 0, and tableB the largest, kept only when above 0. State is
	 * restored before the tables are flattened.
	 */
	final void buildTables(int mode, int id, int[] ids)
	{
		validIds = ids;
		int[] snapshot = snapshotState();
		firstPass = false;
		registers[0] = 0;
		nestLevel = 0;
		callCount = 0;
		partsA = new int[nodeCount][];
		partsB = new int[nodeCount][];
		cacheA = new int[nodeCount][];
		cacheB = new int[nodeCount][];
		depth = new int[nodeCount];
		callCount = 0;
		int root = buildNode(0, getNodeTarget(indexOfId(id)));
		firstPass = true;
		loadValues(snapshot);
		tableA = flattenTable(partsA, cacheA, root);
		tableB = flattenTable(partsB, cacheB, root);
		validIds = null;
		partsA = null;
		partsB = null;
		cacheA = null;
		cacheB = null;
		depth = null;
	}

	private int buildNode(int parent, int node)
	{
		callCount++;
		if (node == -1) return -1;
		nestLevel++;
		int startReg = registers[parent];
		updateNode(node);
		int cost = registers[parent] - startReg;
		int count;
		int multi = (count = childCounts[node]) > 1 ? 1 : 0;
		// The key is byte 1 (signed) shifted left 8 plus byte 0 unsigned; bytes 0x2C and 0x01 give
		// 300. It indexes the per-node tables, so it must be below nodeCount.
		int key = (nodeFlags[(node << 2) + 1] << 8)
				+ (nodeFlags[node << 2] & 0xff);
		// A node with several children, already built off the current path, is reused. A stub
		// carrying the cached total links to the cached array through its last element.
		if (cacheA[key] != null && cacheB[key] != null && multi != 0
				&& depth[key] == 0) {
			partsA[key] = allocateArray(nestLevel, cacheA[key][0], key);
			partsB[key] = allocateArray(nestLevel, cacheB[key][0], key);
			nestLevel--;
			return key;
		}
		if (count <= 0) {
			partsA[key] = allocateArray(nestLevel, cost, -1);
			partsA[key][0] = cost;
			partsB[key] = allocateArray(nestLevel, cost, -1);
			partsB[key][0] = cost;
			nestLevel--;
			return key;
		}
		// Choices are explored from the same state, so it is restored after each child and the
		// node's active children recomputed.
		int[] snapshot = count > 1 ? snapshotState() : null;
		int[] partA = null;
		int[] partB = null;
		int savedNest = nestLevel;
		// The first visit to a branching node starts its levels at 1, so the result can be cached
		// and spliced in at any depth.
		if (multi != 0 && depth[key] == 0) nestLevel = 1;
		depth[key]++;
		for (int childIdx = 0; childIdx < count; childIdx++) {
			int sub = buildNode(parent, childAt(node, childIdx));
			if (snapshot != null) {
				loadValues(snapshot);
				computeChildCount(node);
			}
			if (sub > 0) {
				// A keeps the child with the smaller total and B the larger; on a tie the earlier
				// child stays. Keys 0 and -1 are not merged.
				partA = partA != null && partsA[sub][0] >= partA[0] ? partA : partsA[sub];
				partB = partB != null && partsB[sub][0] <= partB[0] ? partB : partsB[sub];
				partsA[sub] = null;
				partsB[sub] = null;
			}
		}
		depth[key]--;
		partsA[key] = partA == null ? allocateArray(nestLevel, 0, -1) : partA;
		partsB[key] = partB == null ? allocateArray(nestLevel, 0, -1) : partB;
		if (partsA[key][0] > 0) clearArray(partsA[key]);
		partsA[key][nestLevel] = cost;
		partsA[key][0] += cost;
		if (partsB[key][0] < 0) clearArray(partsB[key]);
		partsB[key][nestLevel] = cost;
		partsB[key][0] += cost;
		// The full result moves to the cache, and the node keeps a stub at the caller's depth that
		// links to it.
		if (multi != 0 && depth[key] == 0) {
			cacheA[key] = partsA[key];
			partsA[key] = allocateArray(savedNest, cacheA[key][0], key);
			cacheB[key] = partsB[key];
			partsB[key] = allocateArray(savedNest, cacheB[key][0], key);
		}
		nestLevel = savedNest - 1;
		return key;
	}

	/**
	 * Layout: [0] total, [1..length] cost per level, and last the key of the cached array that
	 * continues it, or -1.
	 */
	private static int[] allocateArray(int length, int first, int last)
	{
		length += 2;
		allocated += length;
		int[] array = new int[length];
		array[0] = first;
		array[array.length - 1] = last;
		return array;
	}

	private static int[] clearArray(int[] array)
	{
		for (int i = 0; i < array.length; i++) array[i] = 0;
		array[array.length - 1] = -1;
		return array;
	}

	/**
	 * Concatenates the per-level costs of the root array and each cached array it links to; a link
	 * of 0 or less ends the chain. The first pass sizes the result and the second copies.
	 */
	private static int[] flattenTable(int[][] parts, int[][] cache, int root)
	{
		int done = 0;
		int total = 0;
		int[] part = parts[root];
		do {
			total += part.length - 2;
			int next;
			if ((next = part[part.length - 1]) > 0) part = cache[next];
			else done = 1;
		} while (done == 0);
		int[] src = parts[root];
		int[] result = new int[total];
		int pos = 0;
		int finished = 0;
		do {
			System.arraycopy(src, 1, result, pos, src.length - 2);
			pos += src.length - 2;
			int next;
			if ((next = src[src.length - 1]) > 0) src = cache[next];
			else finished = 1;
		} while (finished == 0);
		return result;
	}

	/**
	 * Layout: the 56 registers, then the 22 flags as 0 or 1.
	 */
	final int[] snapshotState()
	{
		int[] snap = new int[registers.length + flags.length];
		System.arraycopy(registers, 0, snap, 0, registers.length);
		for (int i = 0; i < flags.length; i++)
			snap[i + registers.length] = flags[i] ? 1 : 0;
		return snap;
	}

	final void resetPosition()
	{
		currentNode = -1;
		startNode = -1;
	}

	private int clampIndex(int index)
	{
		if (index >= 0 || index < nodeCount) return index;
		else return -1;
	}

	private int indexOfId(int id)
	{
		for (int i = 0; i < nodeIds.length; i++) {
			if (id == nodeIds[i]) return i;
		}
		return -1;
	}

	final void setFlag(int index, boolean value)
	{
		flags[index] = value;
	}

	final boolean hasFlag(int index)
	{
		return flags[index];
	}

	final void setValue(int index, int value)
	{
		registers[index] = value;
	}

	final int getValue(int index)
	{
		return registers[index];
	}

	/**
	 * Stream order: root id, node count, per-node entry counts, per-entry condition counts,
	 * per-condition word counts, four flag bytes per node, code words, links, then the id table.
	 * Counts are read as deltas and kept as running end offsets, so each table is sized by the
	 * last offset of the one before.
	 */
	final void load(String resource, int entry)
	{
		reset();
		GameScreen.loadResource(resource);
		GameScreen.seekEntry(entry);
		short rootId = (short) GameScreen.readShort();
		nodeCount = (short) GameScreen.readShort();
		nodeEnds = new short[nodeCount];
		Game.nodeOwners = new short[nodeCount];
		for (int i = 0; i < nodeCount; i++) {
			Game.nodeOwners[i] = -100;
		}
		Game.lastValue = -100;
		short runningEnd = 0;
		for (int i = 0; i < nodeCount; i++) {
			nodeEnds[i] = runningEnd = (short) (GameScreen.readByte() + runningEnd);
		}
		flagEnds = new short[nodeEnds[nodeEnds.length - 1]];
		short runningFlag = 0;
		for (int i = 0; i < flagEnds.length; i++) {
			flagEnds[i] = runningFlag = (short) (GameScreen.readByte() + runningFlag);
		}
		short runningChild = 0;
		childEnds = new short[flagEnds[flagEnds.length - 1]];
		for (int i = 0; i < childEnds.length; i++) {
			childEnds[i] = runningChild = (short) (GameScreen.readByte() + runningChild);
		}
		// In byte 2, bit 0 marks a node whose children are choices. In byte 3, bit 0 marks a node
		// that is passed through without stopping. Bytes 0 and 1 form the key used by buildNode.
		nodeFlags = new byte[nodeCount << 2];
		for (int i = 0; i < nodeFlags.length; i++) {
			nodeFlags[i] = (byte) GameScreen.readByte();
		}
		childValues = new int[childEnds[childEnds.length - 1]];
		for (int i = 0; i < childValues.length; i++) {
			childValues[i] = GameScreen.readInt();
		}
		childLinks = new short[nodeEnds[nodeEnds.length - 1]];
		int nodeIdx = 0;
		// The first entry of each node is its own condition list and has no link, so -1 is stored
		// and no short is read for it.
		for (int i = 0; i < childLinks.length; i++) {
			if (nodeIdx < nodeCount
					&& (i == 0 || i == nodeEnds[nodeIdx - 1])) {
				childLinks[i] = -1;
				nodeIdx++;
			}
			else {
				childLinks[i] = (short) GameScreen.readShort();
			}
		}
		int idCount;
		// With no id entries, nodeIds and nodeTargets stay null from reset.
		if ((idCount = GameScreen.readByte()) > 0) {
			nodeIds = new int[idCount];
			nodeTargets = new short[idCount];
			for (int i = 0; i < idCount; i++) {
				nodeIds[i] = GameScreen.readInt();
				nodeTargets[i] = (short) GameScreen.readShort();
			}
		}
		GameScreen.closeStream();
		rootNode = clampIndex(rootId);
		childCounts = new int[nodeCount];
		nodeEvaluated = new boolean[childEnds.length];
		valueStack = new int[100];
		childActive = new boolean[childLinks.length];
	}

	final void loadValues(int[] snapshot)
	{
		System.arraycopy(snapshot, 0, registers, 0, registers.length);
		for (int i = 0; i < flags.length; i++) {
			flags[i] = snapshot[i + registers.length] == 1;
		}
	}

	final void restartCurrent()
	{
		applyNodeFlags(currentNode);
	}

	/**
	 * Moves to the next stopping node and records where it came from. Returns false at a choice
	 * node, which must be left with moveToChild. Also returns false at the end of a chain with no
	 * pending jump; a pending id of 0 is not followed.
	 */
	final boolean advance()
	{
		int prevNode = currentNode;
		if (startNode == -1) return false;
		do {
			if (currentNode == -1) {
				currentNode = getNodeTarget(startNode);
				if (currentNode == -1) return false;
			}
			else {
				if ((nodeFlags[(currentNode << 2) + 2] & 1) == 1) return false;
				int next;
				if ((next = nextSibling(currentNode)) == -1) {
					if (pendingNode <= 0) return false;
					seek(pendingNode);
					prevNode = -1;
					// seek has run the target's pass-through nodes, so the loop goes on after them;
					// a target that stops is entered here, as the first advance after seek does.
					if (currentNode != -1) continue;
					currentNode = getNodeTarget(startNode);
				}
				else {
					currentNode = next;
				}
			}
			updateNode(currentNode);
		} while (currentNode != -1
				&& currentNode < nodeCount
				&& (nodeFlags[(currentNode << 2) + 3] & 1) == 1);
		Game.nodeOwners[currentNode] = (short) prevNode;
		return true;
	}

	private int getNodeTarget(int index)
	{
		return clampIndex(nodeTargets[index]);
	}

	private void applyNodeFlags(int index)
	{
		short start = 0;
		if (index != 0) start = nodeEnds[index - 1];
		evaluateFlags(start);
	}

	/**
	 * Runs the node's own conditions with nodeEvaluated cleared, so calls take effect but variable
	 * writes are not stored.
	 */
	private void clearNodeRange(int index)
	{
		short start = 0;
		if (index != 0) start = nodeEnds[index - 1];
		short first = start;
		short last = flagEnds[first];
		short prev = 0;
		if (first != 0) prev = flagEnds[first - 1];
		if (prev != last) {
			int allOk = 1;
			for (int f = prev; f < last; f++) {
				nodeEvaluated[f] = false;
				allOk = evaluateNode(f) && allOk != 0 ? 1 : 0;
			}
		}
	}

	/**
	 * The first active link is the node that follows in sequence.
	 */
	private int nextSibling(int node)
	{
		return clampIndex(childAt(node, 0));
	}

	/**
	 * Returns the link of the ordinal-th active entry after the node's own first entry, or -1.
	 * childActive must be current, so computeChildCount has to run for this node first.
	 */
	private int childAt(int node, int ordinal)
	{
		short end = nodeEnds[node];
		short start = 0;
		if (node != 0) start = nodeEnds[node - 1];
		if (start == end - 1) return -1;
		int skipped = 0;
		int last;
		int pos = start + 1;
		do {
			if (!childActive[pos]) skipped++;
			last = pos;
		} while (++pos < end && last - skipped - start - 1 < ordinal);
		if (childLinks[last] > -1 && childActive[last]) return clampIndex(childLinks[last]);
		return -1;
	}

	private void updateNode(int index)
	{
		computeChildCount(index);
		applyNodeFlags(index);
	}

	/**
	 * Each entry after the node's first is a child, active when its condition list passes. These
	 * conditions run with writes.
	 */
	private void computeChildCount(int index)
	{
		childCounts[index] = 0;
		short end = nodeEnds[index];
		short start = 0;
		if (index != 0) start = nodeEnds[index - 1];
		if (start == end - 1) return;
		for (int i = start + 1; i < end; i++) {
			childActive[i] = evaluateFlags(i);
			if (childActive[i]) childCounts[index]++;
		}
	}

	private boolean evaluateFlags(int index)
	{
		short end = flagEnds[index];
		short start = 0;
		if (index != 0) start = flagEnds[index - 1];
		if (start == end) return true;
		boolean allTrue = true;
		for (int i = start; i < end; i++) {
			nodeEvaluated[i] = true;
			// evaluateNode is called before the && so every condition runs, with its side effects,
			// even after one has failed. An empty list passes.
			allTrue = evaluateNode(i) && allTrue;
		}
		return allTrue;
	}

	private static boolean isPlainType(int value)
	{
		if (!hasValueFlag(value)) return true;
		return false;
	}

	private static boolean hasRefFlag(int value)
	{
		if ((value & 0x40000000) != 0) return true;
		return false;
	}

	private static boolean hasValueFlag(int value)
	{
		if ((value & 0x10000000) != 0) return true;
		return false;
	}

	private static boolean hasTypeFlag(int value)
	{
		if ((value & 0x20000000) != 0) return true;
		return false;
	}

	/**
	 * Clears flag bits 28 to 30 and sets bit 28, which marks an integer result; makeValue(5) =
	 * 0x10000005. Bit 31 is kept so negative values survive a round trip through stripFlags.
	 */
	private static int makeValue(int value)
	{
		return value & 0x8fffffff | 0x10000000;
	}

	/**
	 * Runs one condition as postfix code over valueStack. Plain words are pushed. Words with bit
	 * 30 are operators, and with bits 29 and 30 both set they are calls whose argument count sits
	 * in bits 16 to 23. The stack restarts for each condition and holds at most 100 entries.
	 */
	private boolean evaluateNode(int nodeIndex)
	{
		short start = 0;
		if (nodeIndex != 0) start = childEnds[nodeIndex - 1];
		short end = childEnds[nodeIndex];
		if (start == end) return true;
		stackTop = 0;
		// Set by evaluateFlags and cleared by clearNodeRange. When false, assignments and register
		// bonuses below are computed but not stored.
		boolean acc = nodeEvaluated[nodeIndex];
		for (int idx = start; idx < end; idx++) {
			int entry;
			if (hasRefFlag(entry = childValues[idx])) {
				// both high flag bits set: built-in function call with packed argument count
				if ((entry & 0x60000000) == 0x60000000) {
					int opcode = stripFlags(entry);
					int argCount = entry >> 16 & 0xff;
					// Calls that return nothing leave true on the stack.
					result = TRUE_VALUE;
					int[] args = new int[argCount];
					int argPos = argCount - 1;
					// Arguments come off the stack last-first, so args[0] is the one pushed
					// earliest. References are resolved to their current values.
					for (int i = 0; i < argCount; i++) args[argPos--] = resolveValue(popValue());
					// In a normal run every call executes. While firstPass is false
					// (evaluateChildren, buildTables), only opcodes listed in validIds run; the
					// rest just yield true.
					boolean handled = firstPass;
					for (int i = 0; !handled && validIds != null && i < validIds.length;) {
						handled = validIds[i++] == opcode;
					}
					if (handled) {
						switch (opcode) {
						case 46:
						case 14:
						case 4:
						case 7:
						case 34:
						case 17:
						case 33:
						case 60:
						case 35:
						case 41:
						case 6:
						case 52:
						case 48:
						case 38:
							// These opcodes copy their arguments into the slot with the same
							// number, so such opcodes must stay below the 63 slots. The slot is
							// reallocated only when the argument count changes.
							if (slots[opcode] == null || slots[opcode].length != args.length) {
								slots[opcode] = new int[args.length];
							}
							System.arraycopy(args, 0, slots[opcode], 0, args.length);
							break;
						case 10:
							if ((Game.statusFlags & 0x10) == 0) {
								Game.setPower(8);
								Game.setGold(200);
								Game.setScore(16777215);
								Game.setSpeed(20);
							}
							Game.setState(1);
							break;
						case 11:
							Game.dirtyFlag = true;
							registers[0] = 0;
							break;
						case 21:
							Game.clearScreen();
							break;
						case 45:
							result = makeValue(Game.lastScore);
							break;
						case 59:
							Game.sfxId = args[0];
							Game.setLayer(4);
							Game.setPower(2);
							break;
						case 61:
							Game.setLayer(args[0]);
							break;
						case 27:
							Game.setSelection(0, args[0]);
							break;
						case 25:
							Game.setSelection(1, args[0]);
							break;
						case 40:
							Game.setStage(args[0]);
							break;
						case 9:
						case 54:
							Game.pendingFrame = args[0];
							break;
						case 18:
							Game.setLevelCount(args[0]);
							break;
						case 28:
							Game.rowCount = args[0];
							break;
						case 49:
							Game.setSpeed(args[0]);
							break;
						case 12:
							Game.setAlpha(args[0]);
							break;
						case 55:
							Game.showMessage(args[0]);
							break;
						case 3:
							Game.setTimer(args[0]);
							break;
						case 62:
							Game.setTrack(args[0]);
							break;
						case 2:
							Game.setScore(args[0]);
							break;
						case 36:
							Game.spawnCount = args[0];
							break;
						case 19:
							Game.setFlagValue(args[0]);
							break;
						case 22:
							if (GloftNEDA.isPlaying(args[0])) {
								GloftNEDA.stopSound(args[0]);
								GloftNEDA.stopSound(args[0]);
							}
							break;
						case 42:
							if (!GloftNEDA.isPlaying(args[0])) {
								GloftNEDA.playSound(args[1], args[2]);
							}
							break;
						case 24:
							Game.setState(args[0]);
							break;
						case 57:
							GloftNEDA.stopAllSounds();
							break;
						// Units marked by the previous hints get field 20 reset before the new
						// hints replace them.
						case 56:
							if (Game.mapHint >= 0
									&& WorldMap.findUnitByType(Game.mapHint) != null) {
								WorldMap.findUnitByType(Game.mapHint).setField(20, -1);
							}
							if (Game.mapHint2 >= 0
									&& WorldMap.findUnitByType(Game.mapHint2) != null) {
								WorldMap.findUnitByType(Game.mapHint2).setField(20, -1);
							}
							Game.mapHint = args[0];
							Game.mapHint2 = args[1];
							break;
						case 5:
							Game.setRegion(args[0]);
							Game.focusIndex = -1;
							Game.refreshHud(true);
							break;
						case 50:
							Game.zoom = args[0];
							break;
						case 58:
							result = Game.hasItem(args[0]) ? TRUE_VALUE : FALSE_VALUE;
							break;
						case 44:
							Game.bonus = args[0];
							break;
						case 20:
							Game.setPower(args[0]);
							break;
						case 16:
							Game.focusIndex = args[0];
							break;
						case 32:
							if ((Game.statusFlags & 0x10) == 0) {
								Game.setPower(8);
								Game.setGold(200);
								Game.setScore(16777215);
								Game.setSpeed(20);
							}
							Game.setState(2);
							break;
						case 53:
							Game.setMode(args[0]);
							break;
						case 1:
							Game.setGold(args[0]);
							break;
						case 39:
							pendingNode = args[0];
							break;
						case 43:
							WorldMap.findUnitByType(args[0]).setField(args[1], -1);
							break;
						case 37:
							// Register bonuses are added only when the condition runs with writes
							// enabled.
							if (acc) registers[0] += registers[54];
							break;
						case 13:
							if (acc) {
								registers[0] += registers[51];
								// flags[16] doubles the bump to register 37, so 75 becomes 150.
								registers[37] += 75 * (flags[16] ? 2 : 1);
							}
							break;
						case 23:
							if (acc) registers[0] += registers[53];
							break;
						case 29:
							if (acc) {
								registers[0] += registers[50];
								registers[37] += 100 * (flags[16] ? 2 : 1);
							}
							break;
						case 26:
							if (acc) {
								registers[0] += registers[52];
								registers[37] += 50 * (flags[16] ? 2 : 1);
							}
							break;
						case 31:
							// One argument gives bounds 0 and n+1, two give a and b+1, and none
							// gives 0 and 100.
							if (args != null && args.length == 1) {
								result = makeValue(GameScreen.randomRange(0, args[0] + 1));
							}
							else if (args != null && args.length == 2) {
								result = makeValue(GameScreen.randomRange(args[0], args[1] + 1));
							}
							else {
								result = makeValue(GameScreen.randomRange(0, 100));
							}
							break;
						case 30:
							Game.resultArray = args;
							break;
						}
					}
					pushValue(result);
				}
				else {
					int opcode;
					if ((opcode = stripFlags(entry)) == 5
							|| opcode == 30
							|| opcode == 23
							|| opcode == 25) {
						if (isPlainType(entry = popValue())) {
							if (opcode == 5) {
								result = resolveValue(entry) != 0 ? FALSE_VALUE : TRUE_VALUE;
							}
							else {
								new StringBuffer().append(">>>> Error: EvaluateUnaryOperator() - Invalid DIA data type or operator: ").append(opcode);
								result = TRUE_VALUE;
							}
						}
						else if (hasValueFlag(entry)) {
							if (opcode == 30) {
								result = makeValue(~resolveValue(entry));
							}
							else if (opcode == 25) {
								result = makeValue(-resolveValue(entry));
							}
							else if (opcode == 23) {
								result = entry;
							}
							else {
								new StringBuffer().append(">>>> Error: EvaluateUnaryOperator() - Invalid DIA data type or operator: ").append(opcode);
								result = TRUE_VALUE;
							}
						}
						pushValue(result);
					}
					else if (opcode == 16) {
						int op = opcode;
						int last = popValue();
						int mid = popValue();
						int cond = popValue();
						// Operands were pushed as condition, then-value, else-value; a nonzero
						// condition picks the middle one.
						if (isPlainType(cond) && op == 16) {
							result = resolveValue(cond) != stripFlags(FALSE_VALUE)
									? mid : last;
						}
						else {
							new StringBuffer()
							.append(">>>> Error: EvaluateTernaryOperator() - Invalide DIA data type or operator: ")
							.append(op);
							result = TRUE_VALUE;
						}
						pushValue(result);
					}
					else {
						int op = opcode;
						int nodeIdx2 = nodeIndex;
						int rhs = popValue();
						int lhs = popValue();
						boolean evaluated = nodeEvaluated[nodeIdx2];
						// Logical operators need both operands without bit 28. A pair of integers
						// goes to the arithmetic branch, and a mixed pair yields true.
						if (isPlainType(rhs) && isPlainType(lhs)) {
							int rhsBool = resolveValue(rhs) != 0 ? 1 : 0;
							int lhsBool = resolveValue(lhs) != 0 ? 1 : 0;
							if (op == 22) {
								result = rhsBool != 0 && lhsBool != 0 ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (op == 1) {
								result = rhsBool != 0 || lhsBool != 0 ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (op == 19) {
								result = rhsBool == lhsBool ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (op == 4) {
								result = rhsBool != lhsBool ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (op == 14 && hasTypeFlag(lhs)) {
								result = assignValue(evaluated, lhs, rhsBool != 0 ? 1 : 0);
							}
							else {
								new StringBuffer().append(">>>> Error: EvaluateBinaryOperator() - Invalid DIA data type or operator: ").append(op);
								result = TRUE_VALUE;
							}
							pushValue(result);
						}
						else if (hasValueFlag(rhs) && hasValueFlag(lhs)) {
							int right = resolveValue(rhs);
							int left = resolveValue(lhs);
							if (op == 19) {
								result = left == right ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (op == 4) {
								result = left != right ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (op == 17) {
								result = left > right ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (op == 0) {
								result = left >= right ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (op == 15) {
								result = left < right ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (op == 2) {
								result = left <= right ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (op == 9) {
								result = makeValue(left + right);
							}
							else if (op == 11) {
								result = makeValue(left - right);
							}
							else if (op == 10) {
								result = makeValue(left * right);
							}
							else if (op == 12) {
								// A zero right operand throws ArithmeticException here, in the
								// modulo branch and in the compound divide and modulo forms.
								result = makeValue(left / right);
							}
							else if (op == 6) {
								result = makeValue(left % right);
							}
							else if (op == 8) {
								result = makeValue(left & right);
							}
							else if (op == 28) {
								result = makeValue(left | right);
							}
							else if (op == 24) {
								result = makeValue(left ^ right);
							}
							else if (op == 14 && hasTypeFlag(lhs)) {
								result = assignValue(evaluated, lhs, right);
							}
							else if (op == 29 && hasTypeFlag(lhs)) {
								result = assignValue(evaluated, lhs, left + right);
							}
							else if (op == 27 && hasTypeFlag(lhs)) {
								result = assignValue(evaluated, lhs, left - right);
							}
							else if (op == 21 && hasTypeFlag(lhs)) {
								result = assignValue(evaluated, lhs, left & right);
							}
							else if (op == 20 && hasTypeFlag(lhs)) {
								result = assignValue(evaluated, lhs, left | right);
							}
							else if (op == 7 && hasTypeFlag(lhs)) {
								result = assignValue(evaluated, lhs, left ^ right);
							}
							else if (op == 18 && hasTypeFlag(lhs)) {
								result = assignValue(evaluated, lhs, left * right);
							}
							else if (op == 26 && hasTypeFlag(lhs)) {
								result = assignValue(evaluated, lhs, left / right);
							}
							else if (op == 3 && hasTypeFlag(lhs)) {
								result = assignValue(evaluated, lhs, left % right);
							}
							else {
								new StringBuffer().append(">>>> Error: EvaluateBinaryOperator() - Invalid DIA data type or operator: ").append(op);
								result = TRUE_VALUE;
							}
							pushValue(result);
						}
						else {
							new StringBuffer().append(">>>> Error: EvaluateBinaryOperator() - Invalid DIA data type or operator: ").append(op);
							pushValue(TRUE_VALUE);
						}
					}
				}
			}
			else {
				// plain literal operand
				pushValue(entry);
			}
		}
		// A well-formed condition leaves exactly one word. Only FALSE_VALUE makes it fail; any
		// integer result counts as true, including makeValue(0) = 0x10000000. A stack of any other
		// depth also counts as true.
		if (stackTop == 1) {
			if (valueStack[0] != TRUE_VALUE && valueStack[0] != FALSE_VALUE) {
				popValue();
				return true;
			}
			if (popValue() == TRUE_VALUE) return true;
			return false;
		}
		new StringBuffer()
		.append(">>>> Error: Invalid DIA data type + ").append(stackTop);
		return true;
	}

	/**
	 * Operator and call words keep only their low 16 bits as the opcode. Other negative words are
	 * sign-extended back over bits 28 to 30, so makeValue(-1) = 0x9FFFFFFF strips back to -1.
	 * Non-negative words just lose those three flag bits.
	 */
	private static int stripFlags(int value)
	{
		if (hasRefFlag(value)) return value & 0xffff;
		if ((value & 0x80000000) != 0) return value | 0x70000000;
		return value & 0x8fffffff;
	}

	/**
	 * A word without bit 29 is a literal. With bit 29 it names a variable: without bit 28 it
	 * indexes flags (read as 0 or 1), and with bit 28 it indexes registers.
	 */
	private int resolveValue(int value)
	{
		if (!hasTypeFlag(value)) return stripFlags(value);
		if (isPlainType(value)) return flags[stripFlags(value)] ? 1 : 0;
		if (hasValueFlag(value)) return registers[stripFlags(value)];
		else return 0;
	}

	/**
	 * Stores only when write is set, which mirrors nodeEvaluated for the condition being run. The
	 * encoded value is returned either way, so the expression still yields a result.
	 */
	private int assignValue(boolean write, int ref, int value)
	{
		int slot = stripFlags(ref);
		if (isPlainType(ref)) {
			if (write) flags[slot] = value != 0;
			if (value != 0) return TRUE_VALUE;
			else return FALSE_VALUE;
		}
		if (hasValueFlag(ref)) {
			if (write) registers[slot] = value;
			return makeValue(value);
		}
		return 0;
	}

	private void pushValue(int value)
	{
		valueStack[stackTop++] = value;
	}

	private int popValue()
	{
		return valueStack[--stackTop];
	}

	static
	{
		// Booleans carry no flag bits, so true is the plain word 1 and false the plain word 0.
		TRUE_VALUE = 1 & 0x8fffffff;
		FALSE_VALUE = 0 & 0x8fffffff;
	}
}
