/**
 * Loads a compiled script graph from a resource and walks it node by node, running postfix
 * condition code that reads and writes 56 integer registers and 22 boolean flags and calls into
 * Game, GameScreen, GloftNEDA and WorldMap. Each node owns a run of entries: the first holds the
 * node's own conditions, and the rest are links to other nodes whose conditions decide whether
 * each link is active. seek picks a start node by id, advance follows first active links through
 * pass-through nodes, and a choice node stops advance until moveToChild picks one of its active
 * links. evaluateChildren and buildTables replay branches with only chosen calls running,
 * snapshotting and restoring registers and flags to measure how register 0 changes. load must run
 * before the other calls, since the node tables come from it.
 */
public final class ScriptInterpreter
{
	/**
	 * Number of nodes read by load; buildTables also sizes its per-key tables with it.
	 */
	private int nodeCount;

	/**
	 * Index of the node last entered, or -1 before the first advance after seek or reset.
	 */
	int currentNode;

	/**
	 * Node whose own conditions seek runs first, unless seek is reached through a pending jump.
	 */
	private int rootNode;

	/**
	 * Parallel with nodeTargets: seek finds an id here and starts from nodeTargets at the same
	 * index. Left null when the resource lists no ids.
	 */
	private int[] nodeIds;

	private short[] nodeTargets;

	/**
	 * Cumulative entry counts per node, so node i owns entries nodeEnds[i-1] up to nodeEnds[i]-1,
	 * starting from 0 for node 0. The first is the node's own entry and the rest are links; e.g.
	 * nodeEnds = {3, 5} gives node 1 entries 3 and 4, with entry 4 its only link.
	 */
	private short[] nodeEnds;

	/**
	 * Cumulative condition counts per entry: entry e owns conditions conditionEnds[e-1] up to
	 * conditionEnds[e]-1.
	 */
	private short[] conditionEnds;

	/**
	 * Cumulative word counts per condition, indexing codeWords in the same way.
	 */
	private short[] wordEnds;

	/**
	 * Postfix words for all conditions. Bit 30 marks an operator, bits 30 and 29 together a call,
	 * bit 29 a variable reference and bit 28 an integer; a word without bit 28 is a boolean.
	 */
	private int[] codeWords;

	/**
	 * Per entry, whether the link's conditions all passed the last time computeChildCount ran for
	 * its node; childAt skips inactive links.
	 */
	private boolean[] childActive;

	/**
	 * Per condition, indexed like wordEnds; evaluateCondition reads it as writes.
	 */
	private boolean[] conditionWrites;

	/**
	 * Target node per entry; each node's own entry holds -1 and is not read from the resource.
	 */
	private short[] childLinks;

	/**
	 * Active link count per node, refreshed by computeChildCount.
	 */
	private int[] childCounts;

	/**
	 * Four bytes per node: bytes 0 and 1 form the key buildNode uses, bit 0 of byte 2 marks a
	 * choice node that stops advance, and bit 0 of byte 3 marks a pass-through node that advance
	 * and seek enter and keep going.
	 */
	private byte[] nodeFlags;

	/**
	 * Evaluation stack of encoded words, 100 entries from load; stackTop is reset at the start of
	 * each condition.
	 */
	private int[] valueStack;

	private int stackTop;

	/**
	 * Index into nodeIds of the id last passed to seek, or -1; advance returns false while it is
	 * -1.
	 */
	private int startIdIndex;

	/**
	 * Id stored by call 39. When advance finds no active link from a non-choice node, a positive
	 * id is sought instead of stopping; seek sets it back to -1.
	 */
	private int pendingJumpId;

	/**
	 * Boolean script variables, addressed by boolean variable words and saved after the registers
	 * in snapshots.
	 */
	private boolean[] flags = new boolean[22];

	/**
	 * Integer script variables; register 0 is the running total that evaluateChildren and
	 * buildTables measure.
	 */
	private int[] registers = new int[56];

	/**
	 * When false, only calls whose opcode is listed in allowedOpcodes execute.
	 */
	private boolean runAllCalls = true;

	private int[] allowedOpcodes;

	/**
	 * Argument storage indexed by call opcode; the storing calls copy their resolved arguments
	 * here, and getOutput reads slot 4.
	 */
	private int[][] slots = new int[63][];

	/**
	 * Per-level costs along the path with the lowest register 0 total, flattened by buildTables;
	 * maxCosts holds the same for the highest.
	 */
	static int[] minCosts;

	static int[] maxCosts;

	/**
	 * Working arrays indexed by node key during buildTables. Index 0 holds the path total, the
	 * last index a key linking to a cached tail or -1, and the indices between hold per-level
	 * costs.
	 */
	private static int[][] minParts;

	private static int[][] maxParts;

	/**
	 * Finished subtree arrays for keys of nodes with more than one active link, reused when that
	 * key is reached again off the current path.
	 */
	private static int[][] minCache;

	private static int[][] maxCache;

	/**
	 * Per key, how many buildNode calls for it are still running; a nonzero count stops the cache
	 * being used or filled for that key.
	 */
	private static int[] onPath;

	/**
	 * Depth of the current buildNode call, used as the index where a node's cost is stored; reset
	 * to 1 at the root of each cached subtree.
	 */
	private static int nestLevel;

	/**
	 * Counts buildNode calls; reset at the start of buildTables.
	 */
	private static int callCount;

	/**
	 * Running total of ints allocated by allocateArray; nothing here resets it.
	 */
	private static int allocated = 0;

	/**
	 * Boolean literal words set in the static block: TRUE_VALUE is 1 and FALSE_VALUE is 0, with no
	 * type bits, so both read as booleans.
	 */
	private static final int TRUE_VALUE;

	private static final int FALSE_VALUE;

	/**
	 * Scratch result shared by the branches of evaluateCondition; being static, it is shared by
	 * every instance.
	 */
	private static int result;

	/**
	 * Drops every table load built and the position, but keeps registers, flags and slot arrays,
	 * whose contents are zeroed. Game.enteredFrom is cleared too, since load allocates it per
	 * node.
	 */
	private void reset()
	{
		Game.enteredFrom = null;
		nodeEnds = null;
		conditionEnds = null;
		wordEnds = null;
		codeWords = null;
		childActive = null;
		childLinks = null;
		childCounts = null;
		nodeFlags = null;
		valueStack = null;
		stackTop = 0;
		nodeIds = null;
		nodeTargets = null;
		currentNode = -1;
		startIdIndex = -1;
		pendingJumpId = -1;
		clearOutputs();
	}

	/**
	 * Also zeroes every register and flag, so the next script starts from a blank state.
	 */
	final void resetAll()
	{
		reset();
		for (int i = 0; i < registers.length; i++) registers[i] = 0;
		for (int i = 0; i < flags.length; i++) flags[i] = false;
		clearOutputs();
	}

	/**
	 * Looks id up, then enters each pass-through node from its target in turn, following first
	 * active links, and stops before the first node that is not pass-through, leaving it for the
	 * next advance. currentNode ends on the last pass-through node, or -1 if the target itself is
	 * not pass-through.
	 */
	final void seek(int id)
	{
		flags[19] = false;
		clearOutputs();
		// advance calls seek while pendingJumpId is still set, so only a seek from outside runs
		// the root node's own conditions.
		if (rootNode != -1 && pendingJumpId < 0) {
			runNodeConditions(rootNode);
		}
		startIdIndex = indexOfId(id);
		currentNode = -1;
		for (int node = getNodeTarget(startIdIndex);
				node != -1 && node < nodeCount
				&& (nodeFlags[(node << 2) + 3] & 1) == 1;
				node = nextNode(currentNode)) {
			currentNode = node;
			updateNode(currentNode);
		}
		// Cleared after the walk, so a call 39 run by one of the pass-through nodes is dropped.
		pendingJumpId = -1;
	}

	/**
	 * First value stored by call 4, or -1 if that call has never run; clearOutputs zeroes values
	 * but keeps the array.
	 */
	final int getOutput()
	{
		if (slots[4] != null) return slots[4][0];
		else return -1;
	}

	/**
	 * An index beyond the arguments of the last call 4 throws ArrayIndexOutOfBoundsException.
	 */
	final int getOutputAt(int index)
	{
		if (slots[4] != null) return slots[4][index];
		else return -1;
	}

	/**
	 * Replaces the slot unless it already has exactly one element, so a longer array left by a
	 * call is dropped.
	 */
	final void setOutput(int slot, int value)
	{
		if (slots[slot] == null || slots[slot].length != 1) slots[slot] = new int[1];
		slots[slot][0] = value;
	}

	/**
	 * 0 for a slot never written or holding an empty array.
	 */
	final int getOutputValue(int slot)
	{
		if (slots[slot] != null && slots[slot].length > 0) return slots[slot][0];
		else return 0;
	}

	/**
	 * Returns a copy the caller can keep across later calls that overwrite the slot; null when the
	 * slot was never written.
	 */
	final int[] copyOutput(int index)
	{
		if (slots[index] == null) return null;
		int[] copy = new int[slots[index].length];
		System.arraycopy(slots[index], 0, copy, 0, copy.length);
		return copy;
	}

	/**
	 * Zeroes values in place; array lengths stay as the last call left them.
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
	 * For each active link of the current choice node, runs the target's own conditions with
	 * writes off and reads what they put in slot index, e.g. the argument of a call whose opcode
	 * equals index. Returns null unless the current node is a choice node. The slot is set to a
	 * single 0 first, so a target that never writes it yields 0. The current node's own conditions
	 * are run again at the end so the slots reflect it.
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
				runNodeConditionsNoWrites(child);
				if (copyOutput(index) != null) {
					values[count++] = copyOutput(index)[0];
				}
				else {
					values[count++] = 0;
				}
			}
			else break;
		}
		runNodeConditionsNoWrites(currentNode);
		return values;
	}

	/**
	 * Active link count of the current node, or 0 unless it is a choice node.
	 */
	final int getChildCount()
	{
		if (currentNode == -1 || (nodeFlags[(currentNode << 2) + 2] & 1) != 1)
			return 0;
		return childCounts[currentNode];
	}

	/**
	 * Previews one link by running its target's own conditions with writes off. A non-choice node
	 * or an index outside 0 to childCounts-1 is ignored.
	 */
	final void selectChild(int index)
	{
		if (currentNode == -1 || index < 0
				|| index >= childCounts[currentNode]
				|| (nodeFlags[(currentNode << 2) + 2] & 1) != 1)
			return;
		runNodeConditionsNoWrites(childAt(currentNode, index));
	}

	/**
	 * Enters the index-th active link of the current choice node, records the node it came from in
	 * Game.enteredFrom and plays sound 26. Returns false and changes nothing for a non-choice node
	 * or an index out of range.
	 */
	final boolean moveToChild(int index)
	{
		int prevNode = currentNode;
		if (currentNode == -1 || (nodeFlags[(currentNode << 2) + 2] & 1) != 1
				|| index < 0 || index >= childCounts[currentNode])
			return false;
		currentNode = childAt(currentNode, index);
		updateNode(currentNode);
		Game.enteredFrom[currentNode] = (short) prevNode;
		GloftNEDA.playSound(26, 1);
		return true;
	}

	/**
	 * For each active link of the current choice node, enters the target and the pass-through
	 * nodes after it with only the given opcodes executing, and records how far register 0 moved;
	 * e.g. base 10 and a walk whose call 29 adds registers[50] = 5 gives 5. Registers and flags
	 * are restored after each link, but childActive and childCounts changed by the walks are not
	 * part of the snapshot.
	 */
	final int[] evaluateChildren(int unused, int[] opcodes)
	{
		allowedOpcodes = opcodes;
		if (currentNode == -1 || (nodeFlags[(currentNode << 2) + 2] & 1) != 1)
			return null;
		runAllCalls = false;
		int[] snapshot = snapshotState();
		int[] results = new int[childCounts[currentNode]];
		int pos = 0;
		int base = registers[0];
		for (int i = 0; i < childCounts[currentNode]; i++) {
			selectChild(i);
			int child = childAt(currentNode, i);
			// The target is always entered; the nodes after it are entered only while they are
			// pass-through, as advance does.
			do {
				updateNode(child);
			} while ((child = nextNode(child)) != -1
					&& child < nodeCount
					&& (nodeFlags[(child << 2) + 3] & 1) == 1);
			results[pos++] = registers[0] - base;
			// Each link is measured from the same registers and flags.
			loadValues(snapshot);
		}
		runAllCalls = true;
		return results;
	}

	/**
	 * Walks every path from the node of id. minCosts follows the path with the smallest register
	 * 0 total, kept only when below 0, and maxCosts the largest, kept only when above 0. State is
	 * restored before the tables are flattened.
	 */
	final void buildTables(int unused, int id, int[] opcodes)
	{
		allowedOpcodes = opcodes;
		int[] snapshot = snapshotState();
		runAllCalls = false;
		// Starting register 0 at 0 makes each path total the sum of the costs on it; loadValues
		// later brings back the caller's value.
		registers[0] = 0;
		nestLevel = 0;
		callCount = 0;
		minParts = new int[nodeCount][];
		maxParts = new int[nodeCount][];
		minCache = new int[nodeCount][];
		maxCache = new int[nodeCount][];
		onPath = new int[nodeCount];
		callCount = 0;
		// The returned key names the root's arrays in minParts and maxParts, where flattening
		// starts.
		int root = buildNode(0, getNodeTarget(indexOfId(id)));
		runAllCalls = true;
		loadValues(snapshot);
		minCosts = flattenTable(minParts, minCache, root);
		maxCosts = flattenTable(maxParts, maxCache, root);
		// Working arrays are dropped; only minCosts and maxCosts remain.
		allowedOpcodes = null;
		minParts = null;
		maxParts = null;
		minCache = null;
		maxCache = null;
		onPath = null;
	}

	/**
	 * Enters node, takes its cost as the change in the given register, recurses into each active
	 * link, keeps the child arrays with the smallest and largest totals, then stores its own cost
	 * at index nestLevel and adds it to the total. Returns the node's key, or -1 for no node. E.g.
	 * cost 2 with leaf children costing 3 and -4 gives a min total of -2 and a max total of 5.
	 */
	private int buildNode(int register, int node)
	{
		callCount++;
		if (node == -1) return -1;
		nestLevel++;
		int startReg = registers[register];
		updateNode(node);
		int cost = registers[register] - startReg;
		int count;
		int multi = (count = childCounts[node]) > 1 ? 1 : 0;
		// Key from flag bytes 0 and 1, e.g. bytes 0x34 and 0x01 give 0x134; it indexes arrays of
		// nodeCount entries.
		int key = (nodeFlags[(node << 2) + 1] << 8)
				+ (nodeFlags[node << 2] & 0xff);
		// A multi-link node already finished and not on the current path is not walked again: it
		// gets a stub at this depth whose total is the cached total and whose last entry links to
		// the cache by key.
		if (minCache[key] != null && maxCache[key] != null && multi != 0
				&& onPath[key] == 0) {
			minParts[key] = allocateArray(nestLevel, minCache[key][0], key);
			maxParts[key] = allocateArray(nestLevel, maxCache[key][0], key);
			nestLevel--;
			return key;
		}
		// The arrays are sized for the leaf's depth so every ancestor can write its cost into
		// them; the total starts at the leaf's own cost.
		if (count <= 0) {
			minParts[key] = allocateArray(nestLevel, cost, -1);
			minParts[key][0] = cost;
			maxParts[key] = allocateArray(nestLevel, cost, -1);
			maxParts[key][0] = cost;
			nestLevel--;
			return key;
		}
		// State is saved only when there are several links, so each is walked from this node's
		// state; a single link just continues.
		int[] snapshot = count > 1 ? snapshotState() : null;
		int[] minPart = null;
		int[] maxPart = null;
		int savedNest = nestLevel;
		// A new cacheable subtree restarts depth at 1, so its arrays hold only its own levels and
		// can be linked in from any depth.
		if (multi != 0 && onPath[key] == 0) nestLevel = 1;
		onPath[key]++;
		for (int childIdx = 0; childIdx < count; childIdx++) {
			int childKey = buildNode(register, childAt(node, childIdx));
			if (snapshot != null) {
				loadValues(snapshot);
				// Restoring registers and flags does not restore childActive, so the node's link
				// conditions run again before childAt picks the next link.
				computeChildCount(node);
			}
			if (childKey > 0) {
				// minPart keeps the child with the smaller total and maxPart the larger; on a tie
				// the earlier child stays. Keys 0 and -1 are not merged.
				minPart = minPart != null && minParts[childKey][0] >= minPart[0] ? minPart : minParts[childKey];
				maxPart = maxPart != null && maxParts[childKey][0] <= maxPart[0] ? maxPart : maxParts[childKey];
				// The chosen array now belongs to this node's key, so the child's entries are
				// emptied.
				minParts[childKey] = null;
				maxParts[childKey] = null;
			}
		}
		onPath[key]--;
		// When no child returned a key above 0, a zero array at this depth is started.
		minParts[key] = minPart == null ? allocateArray(nestLevel, 0, -1) : minPart;
		maxParts[key] = maxPart == null ? allocateArray(nestLevel, 0, -1) : maxPart;
		// A min tail whose total is above 0 is zeroed first, so the min table only carries a tail
		// whose total is 0 or below.
		if (minParts[key][0] > 0) clearArray(minParts[key]);
		minParts[key][nestLevel] = cost;
		minParts[key][0] += cost;
		// Likewise the max table only carries a tail whose total is 0 or above.
		if (maxParts[key][0] < 0) clearArray(maxParts[key]);
		maxParts[key][nestLevel] = cost;
		maxParts[key][0] += cost;
		// Outermost finish of a cacheable node: the full subtree array is cached by key and the
		// caller gets a stub at this node's depth linking to it.
		if (multi != 0 && onPath[key] == 0) {
			minCache[key] = minParts[key];
			minParts[key] = allocateArray(savedNest, minCache[key][0], key);
			maxCache[key] = maxParts[key];
			maxParts[key] = allocateArray(savedNest, maxCache[key][0], key);
		}
		// Back to the caller's depth, undoing the increment on entry even when depth was reset to
		// 1.
		nestLevel = savedNest - 1;
		return key;
	}

	/**
	 * Returns length + 2 entries: index 0 holds total, the last holds linkKey (-1 for none), and 1
	 * to length hold per-level costs, all 0.
	 */
	private static int[] allocateArray(int length, int total, int linkKey)
	{
		length += 2;
		allocated += length;
		int[] array = new int[length];
		array[0] = total;
		array[array.length - 1] = linkKey;
		return array;
	}

	/**
	 * Zeroes the total and every level and ends the chain by setting the last entry to -1.
	 */
	private static int[] clearArray(int[] array)
	{
		for (int i = 0; i < array.length; i++) array[i] = 0;
		array[array.length - 1] = -1;
		return array;
	}

	/**
	 * Follows the chain from the root's array through cache entries named by each array's last
	 * element, first summing lengths, then copying entries 1 to length-2 of each in order. E.g.
	 * root [7, 2, 0, 5] and cache[5] = [4, 3, 1, -1] give [2, 0, 3, 1]. A link of 0 or below ends
	 * the chain.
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
	 * Registers first, then flags as 1 or 0, so a snapshot is 78 ints; loadValues reads the same
	 * layout.
	 */
	final int[] snapshotState()
	{
		int[] snap = new int[registers.length + flags.length];
		System.arraycopy(registers, 0, snap, 0, registers.length);
		for (int i = 0; i < flags.length; i++)
			snap[i + registers.length] = flags[i] ? 1 : 0;
		return snap;
	}

	/**
	 * Forgets the position but keeps the loaded tables, so advance returns false until the next
	 * seek.
	 */
	final void resetPosition()
	{
		currentNode = -1;
		startIdIndex = -1;
	}

	private int clampIndex(int index)
	{
		if (index >= 0 || index < nodeCount) return index;
		else return -1;
	}

	/**
	 * Linear search; -1 when the id is absent.
	 */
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
	 * Reads the graph in this order: root node and node count as shorts, one byte of entry count
	 * per node, one byte of condition count per entry, one byte of word count per condition, four
	 * flag bytes per node, one int per code word, a short link for every entry but each node's
	 * first, then a byte count of pairs of int id and short node.
	 */
	final void load(String resource, int entry)
	{
		reset();
		GameScreen.loadResource(resource);
		GameScreen.seekEntry(entry);
		short rootId = (short) GameScreen.readShort();
		nodeCount = (short) GameScreen.readShort();
		nodeEnds = new short[nodeCount];
		// One slot per node, set to -100 until a node is entered.
		Game.enteredFrom = new short[nodeCount];
		for (int i = 0; i < nodeCount; i++) {
			Game.enteredFrom[i] = -100;
		}
		Game.lastValue = -100;
		short runningEnd = 0;
		for (int i = 0; i < nodeCount; i++) {
			// Byte counts are summed into running ends; e.g. counts 3 and 2 give nodeEnds {3, 5}.
			nodeEnds[i] = runningEnd = (short) (GameScreen.readByte() + runningEnd);
		}
		conditionEnds = new short[nodeEnds[nodeEnds.length - 1]];
		short runningCondition = 0;
		for (int i = 0; i < conditionEnds.length; i++) {
			conditionEnds[i] = runningCondition = (short) (GameScreen.readByte() + runningCondition);
		}
		short runningWord = 0;
		wordEnds = new short[conditionEnds[conditionEnds.length - 1]];
		for (int i = 0; i < wordEnds.length; i++) {
			wordEnds[i] = runningWord = (short) (GameScreen.readByte() + runningWord);
		}
		nodeFlags = new byte[nodeCount << 2];
		for (int i = 0; i < nodeFlags.length; i++) {
			nodeFlags[i] = (byte) GameScreen.readByte();
		}
		codeWords = new int[wordEnds[wordEnds.length - 1]];
		for (int i = 0; i < codeWords.length; i++) {
			codeWords[i] = GameScreen.readInt();
		}
		childLinks = new short[nodeEnds[nodeEnds.length - 1]];
		int nodeIdx = 0;
		for (int i = 0; i < childLinks.length; i++) {
			// The first entry of each node is its own entry and has no link in the stream.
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
		// Run-time arrays sized from the tables just read; every link starts inactive until its
		// node is entered.
		conditionWrites = new boolean[wordEnds.length];
		valueStack = new int[100];
		childActive = new boolean[childLinks.length];
	}

	/**
	 * Inverse of snapshotState; a flag is set only when its saved int is exactly 1.
	 */
	final void loadValues(int[] snapshot)
	{
		System.arraycopy(snapshot, 0, registers, 0, registers.length);
		for (int i = 0; i < flags.length; i++) {
			flags[i] = snapshot[i + registers.length] == 1;
		}
	}

	/**
	 * Runs the current node's own conditions again with writes on; link conditions are not run
	 * again.
	 */
	final void restartCurrent()
	{
		runNodeConditions(currentNode);
	}

	/**
	 * Steps to the next stopping node: enters the start target on the first call, otherwise the
	 * current node's first active link, then keeps entering pass-through nodes. Returns false at a
	 * choice node, without a start, or at a dead end with no pending jump; on success
	 * Game.enteredFrom records the node current before the call, or -1 after a jump.
	 */
	final boolean advance()
	{
		int prevNode = currentNode;
		if (startIdIndex == -1) return false;
		do {
			if (currentNode == -1) {
				currentNode = getNodeTarget(startIdIndex);
				if (currentNode == -1) return false;
			}
			else {
				// Choice nodes are left only through moveToChild.
				if ((nodeFlags[(currentNode << 2) + 2] & 1) == 1) return false;
				int next;
				if ((next = nextNode(currentNode)) == -1) {
					if (pendingJumpId <= 0) return false;
					seek(pendingJumpId);
					prevNode = -1;
					// seek has run the target's pass-through nodes, so the loop goes on after them;
					// a target that stops is entered here, as the first advance after seek does.
					if (currentNode != -1) continue;
					currentNode = getNodeTarget(startIdIndex);
				}
				else {
					currentNode = next;
				}
			}
			updateNode(currentNode);
		} while (currentNode != -1
				&& currentNode < nodeCount
				&& (nodeFlags[(currentNode << 2) + 3] & 1) == 1);
		Game.enteredFrom[currentNode] = (short) prevNode;
		return true;
	}

	private int getNodeTarget(int index)
	{
		return clampIndex(nodeTargets[index]);
	}

	/**
	 * Runs the node's own entry, the first of its entries, with writes on; whether its conditions
	 * passed is ignored.
	 */
	private void runNodeConditions(int index)
	{
		short start = 0;
		if (index != 0) start = nodeEnds[index - 1];
		runEntryConditions(start);
	}

	/**
	 * Runs the node's own conditions with conditionWrites cleared, so calls take effect but
	 * variable writes are not stored.
	 */
	private void runNodeConditionsNoWrites(int index)
	{
		short start = 0;
		if (index != 0) start = nodeEnds[index - 1];
		short last = conditionEnds[start];
		short prev = 0;
		if (start != 0) prev = conditionEnds[start - 1];
		if (prev != last) {
			for (int f = prev; f < last; f++) {
				conditionWrites[f] = false;
				evaluateCondition(f);
			}
		}
	}

	/**
	 * First active link, the one advance and seek follow.
	 */
	private int nextNode(int node)
	{
		return clampIndex(childAt(node, 0));
	}

	/**
	 * Returns the target of the ordinal-th active link, counting from 0 and skipping inactive
	 * entries; -1 for a node with no links. E.g. entries 10 to 13 with 11 inactive and ordinal 1:
	 * 12 is active link 0 and 13 active link 1, so childLinks[13] is returned.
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

	/**
	 * Links are tested before the node's own conditions run, so they see the state from before
	 * this node changes it.
	 */
	private void updateNode(int index)
	{
		computeChildCount(index);
		runNodeConditions(index);
	}

	/**
	 * Each link's conditions run with writes on, so their assignments take effect while deciding
	 * which links are active.
	 */
	private void computeChildCount(int index)
	{
		childCounts[index] = 0;
		short end = nodeEnds[index];
		short start = 0;
		if (index != 0) start = nodeEnds[index - 1];
		if (start == end - 1) return;
		for (int i = start + 1; i < end; i++) {
			childActive[i] = runEntryConditions(i);
			if (childActive[i]) childCounts[index]++;
		}
	}

	/**
	 * Marks each condition as writing before it runs, so entering a node or testing its links
	 * stores assignments.
	 */
	private boolean runEntryConditions(int index)
	{
		short end = conditionEnds[index];
		short start = 0;
		if (index != 0) start = conditionEnds[index - 1];
		if (start == end) return true;
		boolean allTrue = true;
		for (int i = start; i < end; i++) {
			conditionWrites[i] = true;
			// evaluateCondition is called before the && so every condition runs, with its side
			// effects, even after one has failed. An empty list passes.
			allTrue = evaluateCondition(i) && allTrue;
		}
		return allTrue;
	}

	/**
	 * Any word without the integer bit counts as boolean, including variable references to flags.
	 */
	private static boolean isBoolean(int value)
	{
		if (!isInteger(value)) return true;
		return false;
	}

	private static boolean isOperator(int value)
	{
		if ((value & 0x40000000) != 0) return true;
		return false;
	}

	private static boolean isInteger(int value)
	{
		if ((value & 0x10000000) != 0) return true;
		return false;
	}

	private static boolean isVariable(int value)
	{
		if ((value & 0x20000000) != 0) return true;
		return false;
	}

	/**
	 * Clears flag bits 28 to 30 and sets bit 28, which marks an integer result; makeInt(5) =
	 * 0x10000005. Bit 31 is kept so negative values survive a round trip through stripFlags.
	 */
	private static int makeInt(int value)
	{
		return value & 0x8fffffff | 0x10000000;
	}

	/**
	 * Runs one condition as a postfix program: literals and variable references are pushed as
	 * encoded words, operators pop operands and push an encoded result, and calls pop, resolve and
	 * act on their arguments. E.g. [int 3][int 4][op 17] compares 3 > 4 and pushes FALSE_VALUE, so
	 * the condition fails.
	 */
	private boolean evaluateCondition(int condition)
	{
		short start = 0;
		if (condition != 0) start = wordEnds[condition - 1];
		short end = wordEnds[condition];
		if (start == end) return true;
		stackTop = 0;
		// Set by runEntryConditions and cleared by runNodeConditionsNoWrites. When false,
		// assignments and register bonuses below are computed but not stored.
		boolean writes = conditionWrites[condition];
		for (int idx = start; idx < end; idx++) {
			int word;
			if (isOperator(word = codeWords[idx])) {
				// both high flag bits set: built-in function call with packed argument count
				if ((word & 0x60000000) == 0x60000000) {
					int opcode = stripFlags(word);
					int argCount = word >> 16 & 0xff;
					result = TRUE_VALUE;
					int[] args = new int[argCount];
					// Arguments are popped last first, so args[0] is the one pushed first, and
					// each is resolved to its value.
					int argPos = argCount - 1;
					for (int i = 0; i < argCount; i++) args[argPos--] = resolveValue(popValue());
					// In a normal run every call executes. While runAllCalls is false
					// (evaluateChildren, buildTables), only opcodes listed in allowedOpcodes run;
					// the rest just yield true.
					boolean runCall = runAllCalls;
					for (int i = 0; !runCall && allowedOpcodes != null && i < allowedOpcodes.length;) {
						runCall = allowedOpcodes[i++] == opcode;
					}
					if (runCall) {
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
							// These calls only record their arguments for getOutput, collectValues
							// and copyOutput to read.
							if (slots[opcode] == null || slots[opcode].length != args.length) {
								slots[opcode] = new int[args.length];
							}
							System.arraycopy(args, 0, slots[opcode], 0, args.length);
							break;
						case 10:
							// The Game defaults run only when bit 0x10 of Game.statusFlags is
							// clear; the state change happens either way.
							if ((Game.statusFlags & 0x10) == 0) {
								Game.setPower(8);
								Game.setGold(200);
								Game.setScore(16777215);
								Game.setSpeed(20);
							}
							Game.setState(1);
							break;
						case 11:
							// Zeroes register 0 even when writes is off.
							Game.dirtyFlag = true;
							registers[0] = 0;
							break;
						case 21:
							Game.clearScreen();
							break;
						case 45:
							// Yields Game.lastScore as an integer instead of true.
							result = makeInt(Game.lastScore);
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
							// Starts sound args[1] with args[2] only while sound args[0] is not
							// playing.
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
						case 56:
							// Field 20 of the units named by the previous two hints is set to -1
							// before the new hints are stored.
							if (Game.mapHint >= 0
									&& WorldMap.findUnitByObjectId(Game.mapHint) != null) {
								WorldMap.findUnitByObjectId(Game.mapHint).setField(20, -1);
							}
							if (Game.mapHint2 >= 0
									&& WorldMap.findUnitByObjectId(Game.mapHint2) != null) {
								WorldMap.findUnitByObjectId(Game.mapHint2).setField(20, -1);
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
							// Same as call 10 but ends in state 2.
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
							// Acted on when advance reaches a dead end.
							pendingJumpId = args[0];
							break;
						case 43:
							WorldMap.findUnitByObjectId(args[0]).setField(args[1], -1);
							break;
						case 37:
							// Adds registers[54] to the running total in register 0, the quantity
							// evaluateChildren and buildTables measure.
							if (writes) registers[0] += registers[54];
							break;
						case 13:
							if (writes) {
								registers[0] += registers[51];
								// Flag 16 doubles the amount added to register 37, so with it set
								// this adds 150.
								registers[37] += 75 * (flags[16] ? 2 : 1);
							}
							break;
						case 23:
							if (writes) registers[0] += registers[53];
							break;
						case 29:
							if (writes) {
								registers[0] += registers[50];
								registers[37] += 100 * (flags[16] ? 2 : 1);
							}
							break;
						case 26:
							if (writes) {
								registers[0] += registers[52];
								registers[37] += 50 * (flags[16] ? 2 : 1);
							}
							break;
						case 31:
							// One argument a gives randomRange(0, a + 1), two give randomRange(a,
							// b + 1), any other count randomRange(0, 100); the result is pushed as
							// an integer.
							if (args != null && args.length == 1) {
								result = makeInt(GameScreen.randomRange(0, args[0] + 1));
							}
							else if (args != null && args.length == 2) {
								result = makeInt(GameScreen.randomRange(args[0], args[1] + 1));
							}
							else {
								result = makeInt(GameScreen.randomRange(0, 100));
							}
							break;
						case 30:
							// args is allocated afresh for each call, so Game keeps an array this
							// code does not reuse.
							Game.resultArray = args;
							break;
						}
					}
					// Calls that set no result, and calls skipped while runAllCalls is false, push
					// TRUE_VALUE.
					pushValue(result);
				}
				else {
					int opcode;
					// Unary operators: 5 is logical not on a boolean; 30 is bitwise not, 25
					// negation and 23 identity on an integer. Other type pairings push TRUE_VALUE.
					if ((opcode = stripFlags(word)) == 5
							|| opcode == 30
							|| opcode == 23
							|| opcode == 25) {
						if (isBoolean(word = popValue())) {
							if (opcode == 5) {
								result = resolveValue(word) != 0 ? FALSE_VALUE : TRUE_VALUE;
							}
							else {
								new StringBuffer().append(">>>> Error: EvaluateUnaryOperator() - Invalid DIA data type or operator: ").append(opcode);
								result = TRUE_VALUE;
							}
						}
						else if (isInteger(word)) {
							if (opcode == 30) {
								result = makeInt(~resolveValue(word));
							}
							else if (opcode == 25) {
								result = makeInt(-resolveValue(word));
							}
							else if (opcode == 23) {
								// The word is pushed as it is, so a variable reference is not
								// resolved here.
								result = word;
							}
							else {
								new StringBuffer().append(">>>> Error: EvaluateUnaryOperator() - Invalid DIA data type or operator: ").append(opcode);
								result = TRUE_VALUE;
							}
						}
						pushValue(result);
					}
					else if (opcode == 16) {
						// Operands come off in reverse: the else value was pushed last and the
						// condition first.
						int elseValue = popValue();
						int thenValue = popValue();
						int cond = popValue();
						if (isBoolean(cond) && opcode == 16) {
							// The chosen operand is pushed unresolved; only a boolean condition is
							// accepted.
							result = resolveValue(cond) != stripFlags(FALSE_VALUE)
									? thenValue : elseValue;
						}
						else {
							new StringBuffer()
							.append(">>>> Error: EvaluateTernaryOperator() - Invalide DIA data type or operator: ")
							.append(opcode);
							result = TRUE_VALUE;
						}
						pushValue(result);
					}
					else {
						// rhs is on top, so lhs is the operand pushed first. Both operands must
						// have the same type; a mix pushes TRUE_VALUE.
						int rhs = popValue();
						int lhs = popValue();
						if (isBoolean(rhs) && isBoolean(lhs)) {
							// Boolean operands are reduced to 0 or 1, then 22 is and, 1 is or, 19
							// equality, 4 inequality, and 14 assigns to a flag reference.
							int rhsBool = resolveValue(rhs) != 0 ? 1 : 0;
							int lhsBool = resolveValue(lhs) != 0 ? 1 : 0;
							if (opcode == 22) {
								result = rhsBool != 0 && lhsBool != 0 ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (opcode == 1) {
								result = rhsBool != 0 || lhsBool != 0 ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (opcode == 19) {
								result = rhsBool == lhsBool ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (opcode == 4) {
								result = rhsBool != lhsBool ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (opcode == 14 && isVariable(lhs)) {
								result = assignValue(writes, lhs, rhsBool != 0 ? 1 : 0);
							}
							else {
								new StringBuffer().append(">>>> Error: EvaluateBinaryOperator() - Invalid DIA data type or operator: ").append(opcode);
								result = TRUE_VALUE;
							}
							pushValue(result);
						}
						else if (isInteger(rhs) && isInteger(lhs)) {
							// Comparisons push boolean literals and arithmetic pushes integers
							// with Java int wraparound; a zero right operand of 12, 6, 26 or 3
							// makes the division throw ArithmeticException.
							int right = resolveValue(rhs);
							int left = resolveValue(lhs);
							if (opcode == 19) {
								result = left == right ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (opcode == 4) {
								result = left != right ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (opcode == 17) {
								result = left > right ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (opcode == 0) {
								result = left >= right ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (opcode == 15) {
								result = left < right ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (opcode == 2) {
								result = left <= right ? TRUE_VALUE : FALSE_VALUE;
							}
							else if (opcode == 9) {
								result = makeInt(left + right);
							}
							else if (opcode == 11) {
								result = makeInt(left - right);
							}
							else if (opcode == 10) {
								result = makeInt(left * right);
							}
							else if (opcode == 12) {
								result = makeInt(left / right);
							}
							else if (opcode == 6) {
								result = makeInt(left % right);
							}
							else if (opcode == 8) {
								result = makeInt(left & right);
							}
							else if (opcode == 28) {
								result = makeInt(left | right);
							}
							else if (opcode == 24) {
								result = makeInt(left ^ right);
							}
							else if (opcode == 14 && isVariable(lhs)) {
								result = assignValue(writes, lhs, right);
							}
							else if (opcode == 29 && isVariable(lhs)) {
								result = assignValue(writes, lhs, left + right);
							}
							else if (opcode == 27 && isVariable(lhs)) {
								result = assignValue(writes, lhs, left - right);
							}
							else if (opcode == 21 && isVariable(lhs)) {
								result = assignValue(writes, lhs, left & right);
							}
							else if (opcode == 20 && isVariable(lhs)) {
								result = assignValue(writes, lhs, left | right);
							}
							else if (opcode == 7 && isVariable(lhs)) {
								result = assignValue(writes, lhs, left ^ right);
							}
							else if (opcode == 18 && isVariable(lhs)) {
								result = assignValue(writes, lhs, left * right);
							}
							else if (opcode == 26 && isVariable(lhs)) {
								result = assignValue(writes, lhs, left / right);
							}
							else if (opcode == 3 && isVariable(lhs)) {
								result = assignValue(writes, lhs, left % right);
							}
							else {
								new StringBuffer().append(">>>> Error: EvaluateBinaryOperator() - Invalid DIA data type or operator: ").append(opcode);
								result = TRUE_VALUE;
							}
							pushValue(result);
						}
						else {
							new StringBuffer().append(">>>> Error: EvaluateBinaryOperator() - Invalid DIA data type or operator: ").append(opcode);
							pushValue(TRUE_VALUE);
						}
					}
				}
			}
			else {
				// plain literal operand
				pushValue(word);
			}
		}
		// A well-formed condition leaves exactly one word. Only FALSE_VALUE makes it fail; any
		// integer result counts as true, including makeInt(0) = 0x10000000. A stack of any other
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
	 * sign-extended back over bits 28 to 30, so makeInt(-1) = 0x9FFFFFFF strips back to -1.
	 * Non-negative words just lose those three flag bits.
	 */
	private static int stripFlags(int value)
	{
		if (isOperator(value)) return value & 0xffff;
		if ((value & 0x80000000) != 0) return value | 0x70000000;
		return value & 0x8fffffff;
	}

	private int resolveValue(int value)
	{
		if (!isVariable(value)) return stripFlags(value);
		if (isBoolean(value)) return flags[stripFlags(value)] ? 1 : 0;
		if (isInteger(value)) return registers[stripFlags(value)];
		else return 0;
	}

	/**
	 * Stores only when write is set, which mirrors conditionWrites for the condition being run.
	 * The encoded value is returned either way, so the expression still yields a result.
	 */
	private int assignValue(boolean write, int ref, int value)
	{
		int slot = stripFlags(ref);
		if (isBoolean(ref)) {
			if (write) flags[slot] = value != 0;
			if (value != 0) return TRUE_VALUE;
			else return FALSE_VALUE;
		}
		if (isInteger(ref)) {
			if (write) registers[slot] = value;
			return makeInt(value);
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
		TRUE_VALUE = 1 & 0x8fffffff;
		FALSE_VALUE = 0 & 0x8fffffff;
	}
}
