/*
 * A binary Huffman tree. Leaves hold symbol values, and internal nodes hold two children. build
 * assembles the tree from a table of per-symbol code lengths. decode follows bits from the root,
 * going left on 0 and right on 1, until it reaches a leaf.
 */
package com.dream.chmlib;

import java.util.LinkedList;
import java.util.List;

public class HuffmanTreeNode {
	public int value;

	public HuffmanTreeNode left;
	public HuffmanTreeNode right;
	public HuffmanTreeNode(int _value) {
		value = _value;
	}
	public HuffmanTreeNode(HuffmanTreeNode _left, HuffmanTreeNode _right) {
		left = _left;
		right = _right;
	}
	public int decode(BitBuffer bits) {
		HuffmanTreeNode n = this;
		// A node with no left child is a leaf.
		while (n.left != null) {
			boolean bitZO = bits.read();
			if (bitZO) {// true
				n = n.right;
			} else {
				n = n.left;
			}
		}
		return n.value;
	}
	/**
	 * Handles only the root step recursively and then hands off to the iterative decode.
	 */
	public int decode_recursive(BitBuffer bits) {
		if (left == null)
			return value;
		if (bits.read()) {
			// 1
			return right.decode(bits);
		} else {
			// 0
			return left.decode(bits);
		}
	}
	/**
	 * Symbols of each code length are queued in ascending order. From length 16 upwards, adjacent
	 * pairs are joined into a parent one level higher. For example, lengths {1,2,2} pair symbols 1
	 * and 2 under a parent at level 1, and that parent then pairs with symbol 0. This gives 0 the
	 * code "0", 1 the code "10" and 2 the code "11". Lengths must not exceed 16, and an all-zero
	 * table yields null.
	 */
	public static HuffmanTreeNode build(int[] codeLenTable) {
		// build histogram
		List<HuffmanTreeNode>[] hist = new List[17];
		for (int i = 0; i < hist.length; ++i)
			hist[i] = new LinkedList<>();
		for (int i = 0; i < codeLenTable.length; ++i)
			if (codeLenTable[i] != 0)
				hist[codeLenTable[i]].add(new HuffmanTreeNode(i));

		// build tree
		for (int level = hist.length - 1; level > 0; --level) {
			if (hist[level].size() == 0)
				continue;
			for (int i = 0; i < hist[level].size(); i += 2) {

				HuffmanTreeNode s1;
				HuffmanTreeNode s2;
				s1 = hist[level].get(i);
				// An odd node at the end of a level gets a null right sibling.
				s2 = (i < hist[level].size() - 1) ? hist[level].get(i + 1) : null;

				hist[level - 1].add(new HuffmanTreeNode(s1, s2));
			}
		}
		return hist[0].size() != 0 ? hist[0].get(0) : null;
	}

}
