/*
 * Runs a search and address screen: a text box above an expandable list with two fixed groups,
 * remote query suggestions and matching history entries. Each edit of the box starts an HTTP
 * suggestion request and a history search on a worker thread. Results replace the suggestions or
 * historyItems field and notify the shared adapter. Stale results are dropped, suggestions by
 * comparing the request tag with requestId and history by comparing the query with the box's
 * current text. The Go button, the editor action and a tap on any row all end in openUrl, which
 * pops this fragment and posts the chosen text as NOTI_NAVIGATION.
 */
package com.priroren.zdownload.browser;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnoto.util.CommonUtils;
import com.galnoto.util.NotificationCenter;
import com.galnoto.util.http.HttpRequest;
import com.priroren.zdownload.util.AppUtils;
import com.priroren.zdownload.ui.BaseFragment;
import com.priroren.zdownload.ui.FragmentUtil;
import com.priroren.zdownload.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import okhttp3.Request;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;

public class SearchFragment extends BaseFragment {
	
	EditText searchBox;
	ExpandableListView listView;
	BaseExpandableListAdapter adapter;
	/**
	 * Replaced with a fresh list, holding at most three entries, on each matching response. A
	 * failed parse therefore leaves the suggestion group empty rather than stale.
	 */
	List<String> suggestions = new ArrayList<>();
	/**
	 * Null until the first history search is applied; the adapter catches the resulting exception
	 * and shows no history rows.
	 */
	List<HistoryItem> historyItems;
	HttpRequest suggestionRequest;
	/**
	 * Tag of the newest suggestion request; a response carrying any other tag is logged and
	 * dropped.
	 */
	private UUID requestId;
	
	
	/**
	 * Group 0 holds the suggestions and group 1 the history matches. getChild returns null, so the
	 * click handler reads both lists directly by position.
	 */
	class SuggestionAdapter extends BaseExpandableListAdapter { 
 
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
            if(view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.app_list_cell, null);
            }

            TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
            TextView textSubtitle = (TextView) view.findViewById(R.id.textSubtitle);

            // Recycled cells can come from either group, so the subtitle is hidden here and shown
            // again only for history rows.
            textSubtitle.setText("");
            textSubtitle.setVisibility(View.GONE);
            
            // Padding is set in both branches because a recycled cell keeps the previous row's
            // padding: 5dp top and bottom for suggestions, zero for history.
            if (groupPosition == 0) {

                // google suggestions
                try {
    				int pad = CommonUtils.dpToPx(getActivity(), 5);
    				textTitle.setPadding(0, pad, 0, pad);
    				textTitle.setText(suggestions.get(childPosition));
    			} catch (Exception e) {
    			}
            	
			} else {

				// history
				textTitle.setPadding(0, 0, 0, 0);
				
				try {
					HistoryItem historyItem = historyItems.get(childPosition);
					textTitle.setText(historyItem.title);
					textSubtitle.setText(historyItem.url);
					textSubtitle.setVisibility(View.VISIBLE);

				} catch (Exception e) {
					 
				}  
			}
            
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
			// For group 1, a null historyItems throws and the catch returns 0.
			try {
				if (groupPosition == 0) {
					return suggestions.size();
				}
				
				return historyItems.size();
			} catch (Exception e) {
			} 
			return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            return 2;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            // An offered header view is reused with its styling; only the label text changes per
            // group.
            TextView textView = (TextView) view;
            if(textView == null) {
            	textView = new TextView(getActivity());
            	textView.setTextSize(13);
            	textView.setTextColor(AppUtils.isDarkTheme() ? 0xffdddddd : 0xff404040);
				textView.setBackgroundResource(AppUtils.isDarkTheme() ? R.color.dark_list_header_back : R.color.light_list_header_back);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				int pad = CommonUtils.dpToPx(getActivity(), 5);
				textView.setPadding(pad, 0, pad, 0);
            }
            textView.setText(groupPosition == 0 ? R.string.app_browser_suggestion_google : R.string.app_browser_suggestion_history);

            return  textView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int i, int i2) {
            return true;
        }
    }
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.app_browser_search, null);
		AppUtils.applyTheme(v);
   
		ImageView clearButton = (ImageView) v.findViewById(R.id.btnClear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchBox.setText("");
			}
		});

		TextView btnGo = (TextView) v.findViewById(R.id.btnGo);
		btnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl(searchBox.getText().toString());
			}
		});
		
		searchBox = (EditText) v.findViewById(R.id.editSearch);
		// Action code 2 navigates with the typed text. Other actions return false so the default
		// handling proceeds.
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
				if (action == 2) {
					openUrl(textView.getText().toString());
					return true;
				}
				return false;
			}
		});
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every change, including the setText from the arguments below, triggers both
				// lookups. The query is captured once, so the worker and the posted callback
				// compare against the same string.
				final String query = s.toString();
				fetchSuggestions(query);
				Executors.newCachedThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						try {
							// Searched on the worker thread; results are applied on the main
							// thread only if the query is still the current text.
							final List<HistoryItem> items = HistoryDatabase.getInstance().search(query);
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										if (query.equals(searchBox.getText().toString())) {
											historyItems = items;
											adapter.notifyDataSetChanged();
										}
									} catch (Exception e) {
									}
								}
							});
						} catch (Exception e) {
						}
					}
				});

			}
		});
		
		TextView btnCancel = (TextView) v.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentUtil.popBackStackSafely(getActivity().getSupportFragmentManager());
			}
		});
		
		if (AppUtils.isDarkTheme()) {
			btnGo.setTextColor(0xffaaaaaa);
			btnCancel.setTextColor(0xffaaaaaa);
		}
		
		listView = (ExpandableListView) v.findViewById(R.id.listView);
		listView.setItemsCanFocus(true);
		listView.setGroupIndicator(null);
        if (!AppUtils.isDarkTheme()) {
        	listView.setDivider(new ColorDrawable(0xffaaaaaa));
        	listView.setChildDivider(new ColorDrawable(0xffaaaaaa));
        }
        listView.setDividerHeight(1);
        listView.setSelector(new ColorDrawable(0));

		adapter = new SuggestionAdapter();
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				try {
					// Group 0 rows navigate to the suggestion text itself and group 1 rows to the
					// stored URL. An index outside the current list is swallowed; returning true
					// marks the click as handled.
					openUrl(groupPosition == 0 ? suggestions.get(childPosition) : historyItems.get(childPosition).url);
				} catch (Exception e) {
				}
				return true;
			}
		});
		
		expandGroups();
		
		// Must run after the adapter exists, because setText fires afterTextChanged, whose
		// callbacks call adapter.notifyDataSetChanged. When there are no arguments, getArguments()
		// is null, the exception is caught and the box starts empty.
		try {
			String url = getArguments().getString("url");
			searchBox.setText(url);
			searchBox.setSelectAllOnFocus(true);
		} catch (Exception e) {
		}
		
		return v;
	}
	
	/**
	 * Empty text is ignored. Otherwise this fragment is popped first and the raw text, whether an
	 * address or search words, is posted unchanged as NOTI_NAVIGATION for whatever observer
	 * handles navigation.
	 */
	private void openUrl(String url) {
		try {
			if (url.length() > 0) {
				FragmentManager manager = getActivity().getSupportFragmentManager();
				FragmentUtil.popBackStackSafely(manager);
				NotificationCenter.getInstance().postNotification("NOTI_NAVIGATION", url);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Cancels the previous request, tags the new one with a fresh UUID and appends the URL-encoded
	 * query to the base address. For example, "cat videos" is encoded as "cat+videos". Any failure
	 * is swallowed, leaving the current suggestions on screen.
	 */
	private void fetchSuggestions(String s) {
		try {
			cancelSuggestions();
			
			requestId = UUID.randomUUID();
			
			String url_query = "";
			try {
				url_query = URLEncoder.encode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// The one-argument encode uses the platform default charset and is reached only if
				// UTF-8 is reported as unsupported.
				url_query = URLEncoder.encode(s);
			}
			// The system property "zdownload.suggest.url" may point the query at another service
			// (a loopback stand-in for runs and tests); the given address is the default.
			String url = System.getProperty("zdownload.suggest.url", "http://suggestqueries.google.com/complete/search?output=toolbar&alt=json&hjson=t&client=youtube&q=")
					+ url_query;
			
			suggestionRequest = new HttpRequest(getActivity(), "google_suggestion", url, null, new HttpRequest.SimpleHttpCallback() {
				@Override
				public void onResult(HttpRequest req, int statusCode, String html, Throwable error) {
					try {
						// ignore responses of superseded requests
						if (requestId.equals(req.getTag())) {
							// Example: the body ["ca",[["cat",0],["car",0],["cab",0],["cap",0]]]
							// yields cat, car and cab. Only the first string of each entry is
							// kept, with HTML entities unescaped, and at most three are taken; a
							// null or malformed body leaves the list empty.
							suggestions = new ArrayList<>();
							try {
								JSONArray outterArray = new JSONArray(html);
								JSONArray innerArray = outterArray.getJSONArray(1);
								for (int i = 0; i < 3; ++i) {
									if (i < innerArray.length()) {
										JSONArray entry = innerArray.getJSONArray(i);
										String t = StringEscapeUtils.unescapeHtml4(entry.getString(0));
										suggestions.add(t);
									}
								}
							} catch (Exception e) {
							}

							// Notified even when parsing failed, so the group shows the cleared
							// list instead of the previous query's entries.
							adapter.notifyDataSetChanged();
						} else {
							AppUtils.log("--------- NOT MATCH !!!!");
						}
					} catch (Exception e) {
						
					}
				}
				@Override
				public void prepareRequest(Request.Builder builder) {
					builder.header("Range", "bytes=0-262144");
					builder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36");
				}
			}, requestId);
			
			suggestionRequest.execute();
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Before the first request, suggestionRequest is null; the resulting exception is swallowed,
	 * so callers need no null check.
	 */
	private void cancelSuggestions() {
		try {
			suggestionRequest.cancel();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Cancels any pending suggestion request when the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		cancelSuggestions();
		super.onDestroy();
	}

	/**
	 * Expands both groups at the start. The click listener returns true for an expanded group,
	 * which consumes the click, so headers never collapse; a click on a collapsed group falls
	 * through to the default expand.
	 */
	private void expandGroups(){
		for (int i=0; i<adapter.getGroupCount(); ++i) {
			listView.expandGroup(i);
		}
		
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
            @Override
            public boolean onGroupClick(ExpandableListView elv, View v, int gPosition, long id) {
                return elv.isGroupExpanded(gPosition);
            }
        });
	}
	
	/**
	 * Shows the keyboard on the search box whenever the fragment starts; onStop hides it again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		CommonUtils.showKeyboard(getActivity(), searchBox);
	}

	@Override
	public void onStop() {
		CommonUtils.hideKeyboard(getActivity(), searchBox);
		super.onStop();
	}

}
