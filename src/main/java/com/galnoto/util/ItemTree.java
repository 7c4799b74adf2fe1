/*
 * Holds BaseItem objects as a forest of TreeNodes and tracks which ids have been seen. addItem
 * ignores ids already seen, widens the min/max id bounds, and appends a non-child item as a new
 * root at the front or back, while child items go through a node search instead. removeById
 * detaches a node with its subtree but leaves idSet and the bounds unchanged. getItems flattens
 * the forest depth-first, and getSortedItems orders the same list with BaseItem.compare.
 */
package com.galnoto.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class ItemTree 
{
	/**
	 * A non-static inner node whose children list stays null until a first child is attached.
	 */
	public class TreeNode
	{
		protected TreeNode parent;
		protected ArrayList<TreeNode> children;
		protected BaseItem item;

		public TreeNode(TreeNode parent, BaseItem item) {
			super();
			this.parent = parent;
			this.item = item;
		}

		public ArrayList<TreeNode> getChildren() {
			return children;
		}

		public BaseItem getItem() {
			return item;
		}

		public TreeNode getParent() {
			return parent;
		}

	}

	/**
	 * These are sentinels: until an item is added, maxId reads Long.MIN_VALUE and minId reads
	 * Long.MAX_VALUE.
	 */
	long maxId = Long.MIN_VALUE;
	long minId = Long.MAX_VALUE;
	ArrayList<TreeNode> roots = new ArrayList<ItemTree.TreeNode>();
	/**
	 * Holds every id ever accepted; removeById does not clear it, so a removed id cannot be added
	 * again.
	 */
	Set<Long> idSet = new HashSet<Long>();

	public long getMaxId() {
		return maxId;
	}

	public long getMinId() {
		return minId;
	}

	/**
	 * Returns null, not an empty list, when there are no roots.
	 */
	public ArrayList<BaseItem> getItems(){
		if(roots.size() == 0)
			return null;

		ArrayList<BaseItem> result = new ArrayList<BaseItem>();

		int sz = roots.size();
		for(int i=0; i<sz; i++) {
			TreeNode node = roots.get(i);
			collectItems(node, result);
		}

		return result;
	}

    public ArrayList<BaseItem> getSortedItems(){
        if(roots.size() == 0)
            return null;

        ArrayList<BaseItem> result = new ArrayList<BaseItem>();

        int sz = roots.size();
        for(int i=0; i<sz; i++) {
            TreeNode node = roots.get(i);
            collectItems(node, result);
        }

        Collections.sort(result, new Comparator<BaseItem>() {
            @Override
            public int compare(BaseItem lhs, BaseItem rhs) {
                return lhs.compare(rhs);
            }
        });
        return result;
    }

	/**
	 * Walks depth-first in pre-order, adding a node and then each child with its subtree. For
	 * example, root R with children A (holding A1) and B yields R, A, A1, B. It always returns
	 * null, so the caller's branch always continues after recursing.
	 */
	private TreeNode collectItems(TreeNode node, ArrayList<BaseItem> result) {
		result.add(node.item);
		if(node.children != null)
			for(int i=0; i<node.children.size(); i++) {
				TreeNode n = node.children.get(i);
				if(n.children != null && n.children.size() > 0) {
					// subtree items were already added by the recursive call
					n = collectItems(n, result);
					if(n == null)
						continue;
				}
				result.add(n.item);
			}

		return null;
	}

	/**
	 * Pre-order search for the first node with the given id: leaf children are compared directly,
	 * and inner children by recursion, which checks their own id first.
	 */
	private TreeNode findNodeById(TreeNode node, long id) {
		if(node.item.getId() == id)
			return node;

		if(node.children != null) {
			for(int i=0; i<node.children.size(); i++) {
				TreeNode n = node.children.get(i);
				
				if(n.children != null && n.children.size() > 0) {
					n = findNodeById(n, id);
					if(n != null) {
						return n;
					}
				}
				else {
					if(n.item.getId() == id) {
						return n;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Detaches the first match together with its whole subtree; an id that matches nothing is
	 * ignored.
	 */
	public void removeById(long id) {
		int sz = roots.size();
		for(int i=0; i<sz; i++) {
			TreeNode n = findNodeById(roots.get(i), id);
			if(n != null) {
				if(n.parent != null) {
					n.parent.children.remove(n);
				}
				else {
					roots.remove(n);
				}
				break;
			}
		}
		
	}
	
	public void addItem(BaseItem item, boolean atTop) {
		TreeNode node;
        long id = item.getId();

        if(idSet.contains(id))
            return;

        idSet.add(id);

        if(id < minId)
            minId = id;

        if(id > maxId)
            maxId = id;

        // The node lookup uses the item's own id. If no node matches, the item is dropped, yet its
        // id stays in idSet and in the min/max bounds.
        if(item.isChild()) {
			if(roots.size() > 0) {
                for(int i=0; i<roots.size(); i++) {
                    node = this.searchNodeById(roots.get(i), item.getId());
                    if(node != null) {
                        if(node.getChildren() == null)
                            node.children = new ArrayList<ItemTree.TreeNode>();

                        node.children.add(new TreeNode(node, item));
                        break;
                    }
                }
			}
		}
		else {
            if(atTop)
                roots.add(0, new TreeNode(null, item));
            else
                roots.add(new TreeNode(null, item));
		}
	}

	/**
	 * Runs the same search as findNodeById, but through the accessors and treating null children
	 * as none.
	 */
	private TreeNode searchNodeById(TreeNode node, long id) {
		if(node.getItem().getId() == id)
			return node;

		int sz = node.getChildren()!=null?node.getChildren().size():0;
		for(int i=0; i<sz; i++) {
			TreeNode n = node.getChildren().get(i);
			if(n.getChildren() != null && n.getChildren().size() > 0) {
				n = searchNodeById(n, id);
				if(n != null) {
					return n;
				}
			}
			else {
				if(n.getItem().getId() == id) {
					return n;
				}
			}
		}

		return null;
	}
}
