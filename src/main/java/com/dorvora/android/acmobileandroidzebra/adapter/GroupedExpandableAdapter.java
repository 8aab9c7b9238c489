/*
 * Base for expandable lists that hold a list of groups and a parallel list of child lists, both
 * indexed by group position. Subclasses only create and bind views. getGroupView and getChildView
 * reuse the recycled view they are handed, create one through the subclass when none is given, and
 * bind on every call. Data comes in through replaceData or setChildren, and callers must keep one
 * child list for each group.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;

public abstract class GroupedExpandableAdapter<GroupT, ChildT> extends BaseExpandableListAdapter {
    protected Context context;
    protected ArrayList<GroupT> groups;
    protected LayoutInflater inflater;
    /**
     * children.get(i) holds the children of groups.get(i). If a group has no matching child list,
     * getChildrenCount throws for that position.
     */
    protected ArrayList<ArrayList<ChildT>> children;

    public GroupedExpandableAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groups = new ArrayList<>();
        this.children = new ArrayList<>();
    }

    // Replaces all data; each child list is copied so later changes to the caller's lists don't leak in.
    public void replaceData(ArrayList<GroupT> groups, ArrayList<ArrayList<ChildT>> children){
        // Clearing first makes this a replacement, not an append.
        clear();

        this.groups.addAll(groups);
        for(ArrayList<ChildT> childrenGroup : children){
            ArrayList<ChildT> childGroup = new ArrayList<ChildT>();
            childGroup.addAll(childrenGroup);
            this.children.add(childGroup);
        }
    }

    protected abstract void bindChildView(ChildT type, int groupPosition, int childPosition, View view, boolean isLastChild);

    protected abstract void bindGroupView(GroupT type, int groupPosition, View view, boolean isExpanded);

    public void clear(){
        this.groups.clear();
        this.children.clear();
    }

    protected abstract View createChildView(LayoutInflater inflater, int groupPosition, int childPosition,
                                         ViewGroup parent, boolean isLastChild);

    protected abstract View createGroupView(LayoutInflater inflater, int groupPosition, ViewGroup parent, boolean isExpanded);

    /**
     * This fills the existing inner list in place, so that group must already have a list, for
     * example from replaceData. Otherwise get throws IndexOutOfBoundsException.
     */
    public void setChildren(int groupPosition, ArrayList<ChildT> children) {
        this.children.get(groupPosition).clear();
        this.children.get(groupPosition).addAll(children);
    }

    @Override
    public ChildT getChild(int groupPosition, int childPosition) {
        return this.children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the child's position, so it is unique only within its group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View newChildView, ViewGroup parent) {
        // A null view means there is no recycled row to reuse, so the subclass must create one.
        if (newChildView == null) {
            newChildView = this.createChildView(inflater, groupPosition, childPosition, parent, isLastChild);
            if (newChildView == null) {
                throw new IllegalStateException("newGroupView in getChildView must not be null.");
            }
        }

        this.bindChildView(children.get(groupPosition).get(childPosition), groupPosition, childPosition, newChildView, isLastChild);
        return newChildView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public GroupT getGroup(int groupPosition) {
        // Unlike the other accessors, this one checks bounds. With three groups, getGroup(3) or
        // getGroup(-1) returns null rather than throwing.
        return (groups.size() > groupPosition) && (groupPosition >= 0) ? groups.get(groupPosition) : null;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return (long)groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View newGroupView, ViewGroup parent) {
        if (newGroupView == null) {
            newGroupView = this.createGroupView(this.inflater, groupPosition, parent, isExpanded);
            if (newGroupView == null) {
                throw new IllegalStateException("newGroupView in getGroupView must not be null.");
            }
        }

        // Binding runs even for reused views, so a recycled view is refilled with this position's
        // group data.
        this.bindGroupView(groups.get(groupPosition), groupPosition, newGroupView, isExpanded);
        return newGroupView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and positions shift whenever the data is replaced, so they are not
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected.
        return true;
    }
}
