package com.priroren.zdownload.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priroren.zdownload.R;
import com.priroren.zdownload.util.AppUtils;

import java.util.Stack;

public class PathNavigationView extends HorizontalScrollView {
	//Layout;
	LinearLayout cellContainer;
	
	// Path stack;
	Stack pathStack = new Stack();
	PathSelectListener listener;
	
	// Constructors;
	public PathNavigationView(Context context) {
		super(context);
		initView(null);
	}

	public PathNavigationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(attrs);
	}

	public PathNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(attrs);
	}

	// Initialize;
	private void initView(AttributeSet attrs) {
		cellContainer = new LinearLayout(getContext());
		cellContainer.setOrientation(LinearLayout.HORIZONTAL);		
		addView(cellContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}

	/**
	 * Remove last cell;
	 */
	private void removeLastCell() {
		// The stack must not be empty; Stack.pop throws EmptyStackException otherwise.
		pathStack.pop();
		// Each cell is tagged with the stack size before its push, so after the pop the size
		// equals the tag of the cell to remove. For example, with ["/", "a", "b"], "b" was tagged
		// 2 and the size is 2 after the pop.
		int index = pathStack.size();
		View toRemove = cellContainer.findViewWithTag(index);
		cellContainer.removeView(toRemove);		
	}
	
	/**
	 * Add Cell;
	 * @param path path part shown in the cell
	 */
	private void addCell(String path) {
		int index = pathStack.size();
		pathStack.push(path);
		View cell = inflate(getContext(), R.layout.app_path_navigation_cell, null);
		TextView button = (TextView)cell.findViewById(R.id.btnPath);		
		button.setText(path);
		cell.setTag(index);
		button.setBackgroundResource(AppUtils.isDarkTheme() ? R.drawable.app_path_navigation_btn_dark : R.drawable.app_path_navigation_btn);
		View viewLine = cell.findViewById(R.id.viewLine);
		int lineColor = AppUtils.isDarkTheme() ? 0xFF505050 : 0xFF909090;
		viewLine.setBackgroundColor(lineColor);
		cellContainer.addView(cell);
		button.setOnClickListener(new PathCellClickListener(this, index));
	}
	

	/**
	 * Pop path up to level;
	 * @param level level to keep; 0 or less removes only the last cell
	 */
	public void popToLevel(int level) {
		if (level <= 0) {
			removeLastCell();
		} else {	
			// This removes cells until the stack holds exactly level parts. For example, size 4
			// and level 2 removes two cells.
			for (int index = (pathStack.size() - 1); index >= level; --index) {
				removeLastCell();
			}
		}
		if (this.listener != null) {
			this.listener.onPathSelected(getCurrentPath());
		}		
	}

	/**
	 * Push path;
	 * @param path path part to append
	 */
	public void pushPath(String path) {
		addCell(path);
		if (this.listener != null) {
			this.listener.onPathSelected(getCurrentPath());
		}
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one.
		Handler handler = new Handler();
		Runnable runnable = new ScrollAfterPushTask(this);
		// perform task after 100ms;
		handler.postDelayed(runnable, 100);
	}
	
	/**
	 * Check this view is at root path;
	 */
	public boolean isAtRoot() {
		// This is true when only the "/" cell is left, or when the stack is empty.
		return pathStack.size() <= 1;
	}
	
	/**
	 * Get current path;
	 */
	public String getCurrentPath() {
		String path = "";
		for (int index = 0; index < pathStack.size(); ++index) {
			String part = (String)pathStack.get(index);
			path += part;
			if (part != "/") {
				path += "/";
			}
		}
		return path;
	}
	
	/**
	 * Listener set;
	 * @param listener listener notified on path changes
	 */
	public void setOnSelectListener(PathSelectListener listener) {
		this.listener = listener;		
	}

	/**
	 * Set path by specific path string;
	 * @param path Specified path;
	 */
	public void setPath(String path) {
		pathStack.clear();
		cellContainer.removeAllViews();
		addCell("/");
		// Leading or doubled slashes give empty parts, which are skipped, so "/a//b/" yields the
		// cells "/", "a" and "b".
		String[] parts = path.split("/");
		for (int inPoint = 0; inPoint < parts.length; ++inPoint) {
			String part = parts[inPoint].trim();
			if (part.length() <= 0) continue;
			addCell(part);			
		}
		if (this.listener != null) {
			listener.onPathSelected(getCurrentPath());
		}
		
		Handler handler = new Handler();
		Runnable runnable = new ScrollAfterSetPathTask(this);
		handler.postDelayed(runnable, 100);
	}
}
