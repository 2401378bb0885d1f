/*
 * Runs a full-text search over the open book from a full-screen dialog and lists each hit as a
 * short highlighted snippet with a percentage. The search button or the keyboard's search action
 * calls startSearch. startSearch builds a pattern from the key and the A option flags, then scans
 * the text on a new thread along a path chosen by A.getBookType(). The worker posts SearchResult
 * objects to searchHandler, which appends them on the UI thread to the static results list that
 * ResultAdapter shows. A stop flag plus the identity of the newest thread let cancel, dismiss or a
 * newer search end an older scan. Tapping a row hands its index to the caller and closes the
 * dialog; the list and the last tapped index stay static for the next instance.
 */
package com.dalvorio.moonreaderpj;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dalvorio.books.A;
import com.dalvorio.books.BaseEBook;
import com.dalvorio.books.T;
import com.dalvorio.components.ClearableEditText;
import com.dalvorio.components.MyDialog;
import com.dalvorio.staticlayout.MyHtml;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrefSearch extends Dialog implements View.OnClickListener {
	/**
	 * Callback supplied by the dialog's creator; it receives the row index into results, not a
	 * book offset.
	 */
	public interface OnClickResult {
        void onClick(int position);
    }
	
	/**
	 * One hit. In plain-text books, start and end include the chunk's offset in the book;
	 * otherwise they are offsets within the split's text, which chapter and splitIndex identify.
	 */
	public static class SearchResult {
		String html;
		/**
		 * Match start moved back 80 characters when past 80, e.g. 500 gives 420 and 50 stays 50;
		 * the percentage is computed from it.
		 */
		long position;
		int start, end;
		int chapter, splitIndex;
	}
	
	Context res;
	View root;
	View phExit;
	TextView phTitle;
	ListView list;
	OnClickResult onClickResult;
	ClearableEditText et;
	ImageButton searchB, optionsB, cancelB;
	ProgressBar progressBar;
	String senderSearchKey;
	
	/**
	 * A new search replaces this with a fresh list, which is only appended to on the UI thread.
	 */
	public static ArrayList<SearchResult> results;
	/**
	 * Last tapped row, -1 when none; used to reselect that row when old results are shown again.
	 */
	public static int lastClickIndex = -1;
	
	public PrefSearch(Context context, OnClickResult onClickResult,
						String senderSearchKey) {
		super(context, R.style.dialog_fullscreen);
		this.onClickResult = onClickResult;
		this.senderSearchKey = senderSearchKey;
		res = getContext();
		root = LayoutInflater.from(res).inflate(R.layout.search_result, null);
		setContentView(root);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		A.setAlertDialogWidth(getWindow(), 0.75f, true);
		initView();
	}
	
	private void initView() {
		phTitle = (TextView) root.findViewById(R.id.titleB);
		phExit = root.findViewById(R.id.exitB);
		phTitle.setText(R.string.search);
		phExit.setOnClickListener(this);
		
		list = (ListView) root.findViewById(R.id.resultList);
		
		searchB = (ImageButton) root.findViewById(R.id.searchB);
		optionsB = (ImageButton) root.findViewById(R.id.optionB);
		cancelB = (ImageButton) root.findViewById(R.id.cancelB);
		progressBar = (ProgressBar) root.findViewById(R.id.ProgressBar01);
		et = (ClearableEditText) root.findViewById(R.id.keyEdit);
		searchB.setOnClickListener(this);
		optionsB.setOnClickListener(this);
		cancelB.setOnClickListener(this);
		et.setText(A.lastSearchKey);
		et.setActivity(ActivityTxt.selfPref);
		et.setSingleLine();
		et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		et.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onClick(searchB);	
				}
				return false;
			}
		});
		
		showSearchButton(true);		
		// Posting through a handler runs the search after onCreate returns, so every view and
		// listener is already wired.
		if (senderSearchKey != null) {
			senderSearchHandler.sendEmptyMessage(0);
		} else {
			if (results != null) {
				list.setAdapter(new ResultAdapter());
				// With no sender key, earlier results are reused and focusHandler reselects the
				// last tapped row 100 ms later.
				focusHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
		
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The caller is told before the dialog closes.
				onClickResult.onClick(position);
				lastClickIndex = position;
				dismiss();
			}
		});
	}
	
	Handler senderSearchHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			et.setText(senderSearchKey);
			onClick(searchB);	
		}
	};
	
	Handler focusHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The bound check guards against results having been replaced by a shorter list since
			// the row was tapped.
			if (lastClickIndex != -1 && lastClickIndex < results.size()) {
				list.requestFocusFromTouch();
				list.setSelection(lastClickIndex);			
			}
		}
	};
	
	/**
	 * Stopping first makes the worker's next isCurrentSearch check fail, so it posts nothing more.
	 */
	@Override
	public void dismiss() {
		stopSearch();
		A.setSystemUiVisibility(true);
		super.dismiss();
	}
	
	@Override
	public void cancel() {
		stopSearch();
		super.cancel();
	}
	
	/**
	 * searchThread holds only the newest worker; it is volatile so workers see the assignment made
	 * on the UI thread.
	 */
	boolean inSearching;
	volatile Thread searchThread;

	/**
	 * True only while the search is not stopped and the caller is the newest worker. If search A
	 * is running and the user starts B, inSearching is true again, but A fails the thread check
	 * and stops.
	 */
	private boolean isCurrentSearch() {
		return inSearching && searchThread == Thread.currentThread();
	}
		
	private void startSearch() {
		A.lastSearchKey = et.getText().toString();
		// An empty key restores the idle buttons and leaves earlier results untouched.
		if (A.lastSearchKey.equals("")) {
			showSearchButton(true);
			return;
		}
		A.saveLastSearchKey();
		inSearching = true;
		results = new ArrayList<SearchResult>();
		list.setAdapter(new ResultAdapter());
		
		searchThread = new Thread() {
			public void run() {
				try {
					String reg = "";
					// E.g. case-insensitive whole-word search for cat gives (?i)\b, the quoted
					// key, then \b.
					if (!A.searchCaseSensitive) reg = "(?i)";
					if (A.searchWholeWord) reg = reg + "\\b";
					// The key is quoted, so characters such as "(" or "*" are matched as typed.
					reg = reg + Pattern.quote(A.lastSearchKey);
					if (A.searchWholeWord) reg = reg + "\\b";
					Pattern p = Pattern.compile(reg);
					switch (A.getBookType()) {
					case 0:
						// Plain-text books: A.txts holds the text in chunks, and n is where chunk
						// i starts in the book.
						for (int i = 0; i < A.txts.size(); i++) {
							int n = A.getPriorTxtLength(i);
							// With forward-only set, a chunk ending at or before lastPosition is
							// skipped whole, e.g. n 1000, length 500, lastPosition 1600.
							if (A.searchForwardOnly && n + A.txts.get(i).length() <= A.lastPosition) {
								continue;
							}
							if (!isCurrentSearch()) break;
							if (results.size() > MAX_RESULTS) break;
							String s = A.txts.get(i);
							boolean hasResult = false;
							// A quick test on A.txts.get(i) decides whether A.getTxts2(i) is
							// fetched; matches, offsets and snippets all come from that second
							// string.
							Matcher m = p.matcher(s);
							if (m.find()) {
								s = A.getTxts2(i);
								m = p.matcher(s);
								while (m.find()) {
									// Within the chunk that holds lastPosition, hits before it are
									// dropped one by one.
									if (A.searchForwardOnly && n + m.start() < A.lastPosition) {
										continue;
									}
									hasResult = true;
									SearchResult _result = new SearchResult();
									_result.start = m.start() + n;
									_result.end = m.end() + n;
									_result.position = _result.start > 80 ? _result.start - 80 : _result.start;
									// Keeps up to pl characters on each side of the match, clamped
									// to the string; e.g. pl 60 and a match at 100–105 in a
									// 130-character string give the range 40 to 130.
									int m1 = m.start() > pl ? m.start()-pl : 0;
									int m2 = m.end() < s.length()-pl ? m.end()+pl : s.length();
									_result.html = s.substring(m1, m.start()) + s_tag1 + 
												m.group() + s_tag2 + s.substring(m.end(), m2);
									// The end offset passed to getSentence is the match end's
									// index in the snippet, including both tag
									// lengths since the tags now sit before that point.
									_result.html = getSentence(_result.html, m.start()-m1, m.end()-m1+s_tag1.length()+s_tag2.length()) + 
											"<font color=#0000FF>(" + T.getPercentStr(_result.position, A.txtLength()) + ")</font>";
									if (isCurrentSearch())
										searchHandler.sendMessage(searchHandler.obtainMessage(1, _result));
								}
							}
							// Message 0 refreshes the rows once per chunk with hits; it is handled
							// after that chunk's message-1 results because the handler takes
							// messages in posting order.
							if (hasResult && isCurrentSearch()) searchHandler.sendEmptyMessage(0);
						}
						if (isCurrentSearch())
							searchHandler.sendEmptyMessage(2);
						// Cleared after the loop, unless a newer search has taken over, so a later
						// cancel or a new search sees no run in progress; message 2 is sent only
						// if the search was not stopped.
						if (searchThread == Thread.currentThread()) inSearching = false;
						break;
					case 1:
						// Each split is converted to plain text and searched as split i of chapter
						// 0.
						if (!A.noSplitHtmls()) {
							for (int i = 0; i < A.splitHtmls.size(); i++) {
								if (A.searchForwardOnly && i < A.lastSplitIndex) {
									continue;
								}
								if (!isCurrentSearch() || results.size() > MAX_RESULTS) break;
								getResultFromHtml(p, MyHtml.fromHtml(A.splitHtmls.get(i)).toString(), 0, i, A.splitHtmls);
							}
						} else {
							getResultFromHtml(p, MyHtml.fromHtml(ActivityTxt.selfPref.htmlSrc).toString(), 0, 0, A.splitHtmls);
						}
						if (isCurrentSearch())
							searchHandler.sendEmptyMessage(2);
						if (searchThread == Thread.currentThread()) inSearching = false;
						break;
					case 100:
						// adjustChapterHtml may fill splits, which are then searched in order;
						// otherwise the whole returned html is searched. The text goes through
						// MyHtml.fromHtml only when A.isHtmlContent() is true.
						for (int j = 0; j < A.ebook.getChapters().size(); j++) {
							if (!isCurrentSearch()) break;
							
							ArrayList<String> splits = new ArrayList<String>();
							String html = A.ebook.getChapterText(j);
							html = A.adjustChapterHtml(html, splits);
							if (splits.size() > 0) {
								for (int i = 0; i < splits.size(); i++) {
									if (!isCurrentSearch() || results.size() > MAX_RESULTS) break;
									getResultFromHtml(p, A.isHtmlContent() ?  MyHtml.fromHtml(splits.get(i), A.ebook.getMyImageGetter(), j).toString() : 
										splits.get(i), j, i, splits);
								}
							} else
								getResultFromHtml(p, A.isHtmlContent() ? MyHtml.fromHtml(html, A.ebook.getMyImageGetter(), j).toString() : 
									html, j, 0, splits);
										
						}
						if (isCurrentSearch())
							searchHandler.sendEmptyMessage(2);
						if (searchThread == Thread.currentThread()) inSearching = false;
						break;
					}
				} catch (Throwable e) {
					A.error(e);
				}
			}
		};
		searchThread.start();
	}
	
	/**
	 * Searches one split's text and posts each hit with a percentage. The formula depends on book
	 * type and on whether the book's full character count is known; splits is read only for its
	 * size and lengths.
	 */
	private void getResultFromHtml(Pattern p, String s, 
			 int chapter, int splitIndex, ArrayList<String> splits) {
		// Forward-only skips splits before A.lastChapter/A.lastSplitIndex; inside that exact
		// split, hits before lastPosition are dropped below.
		if (A.searchForwardOnly && 
				(chapter < A.lastChapter || 
				(chapter == A.lastChapter && splitIndex < A.lastSplitIndex))) {
			return;
		}
		boolean hasResult = false;
		Matcher m = p.matcher(s);
		while (m.find()) {
			if (A.searchForwardOnly && chapter == A.lastChapter && 
					splitIndex == A.lastSplitIndex && m.start() < A.lastPosition) {
				continue;
			}
			if (!isCurrentSearch()) break;
			if (results.size() > MAX_RESULTS) break;
			hasResult = true;
			SearchResult _result = new SearchResult();
			_result.start = m.start();
			_result.end = m.end();
			_result.position = _result.start > 80 ? _result.start - 80 : _result.start;
			_result.chapter = chapter;
			_result.splitIndex = splitIndex;
			int m1 = m.start() > pl ? m.start()-pl : 0;
			int m2 = m.end() < s.length()-pl ? m.end()+pl : s.length();
			_result.html = s.substring(m1, m.start()) + s_tag1 + 
						m.group() + s_tag2 + s.substring(m.end(), m2);
			long percentPosition = _result.position, percentLength = 0;
			// Each split counts as maxHtmlChapterSize characters. E.g. size 10000, split 2,
			// position 500 of a 2000-character text gives 20000 + 2500 = 22500 out of
			// getBookLength().
			if (A.getBookType() == 1) {
				if (splits.size() > 0) {					
					percentPosition = A.maxHtmlChapterSize * splitIndex + 
										A.maxHtmlChapterSize * _result.position / s.length();
					percentLength = ActivityTxt.selfPref.getBookLength();
				} else {					
					percentLength = s.length();
				}
			} else {
				long fullBookLength = BaseEBook.getBookCharCountIfComplete(-1);
				// The in-chapter position is scaled to pure_text_length using each split's share
				// of the raw length. E.g. with a 9000-character chapter, three 3000-character
				// splits, split 1 and position 300 of 1000: 3000 + 3000·300/1000 = 3900.
				if (fullBookLength > 0) {
					BaseEBook.Chapter cp = A.ebook.getChapters().get(chapter);
					
					int chapterLength = cp.pure_text_length;
					
					int chapterPriorLetters = 0, chapterLength2 = 0;
					if (splits.size() > 0) { 
						for (int i=0; i<splits.size(); i++) {
							if (i < splitIndex) chapterPriorLetters += splits.get(i).length();
							chapterLength2 += splits.get(i).length();
						}							
						
						percentPosition = chapterLength * chapterPriorLetters / chapterLength2
								+ chapterLength * splits.get(splitIndex).length() / chapterLength2 * _result.position / s.length();					
					} else {
						percentPosition = chapterLength * _result.position / s.length();						
					}
					// Adds fullBookLength minus getBookCharCountIfComplete(chapter-1), and nothing
					// for chapter 0.
					percentPosition += fullBookLength - (chapter == 0 ? fullBookLength : BaseEBook.getBookCharCountIfComplete(chapter-1));
					percentLength = fullBookLength;
				} else {					
					// Without a full count, getPriorTextLength(chapter) is added, and the total is
					// getBookLength().
					if (splits.size() > 0) {
						percentPosition = A.maxHtmlChapterSize * splitIndex + _result.position;						
					} else { 
						BaseEBook.Chapter cp = A.ebook.getChapters().get(chapter);
						percentPosition = cp.size * _result.position / s.length();	
					}
					percentPosition += A.ebook.getPriorTextLength(chapter);
					percentLength = ActivityTxt.selfPref.getBookLength();
				}
			}
			_result.html = getSentence(_result.html, m.start()-m1, m.end()-m1+s_tag1.length()+s_tag2.length()) + 
					"<font color=#0000FF>(" + T.getPercentStr(percentPosition, percentLength) + ")</font>";
			if (isCurrentSearch())
				searchHandler.sendMessage(searchHandler.obtainMessage(1, _result));
		}
		if (hasResult && isCurrentSearch()) searchHandler.sendEmptyMessage(0);
	}
	
	/**
	 * The final title shows >3000 once the list holds at least 3000 hits.
	 */
	private int MAX_RESULTS = 3000;
	/**
	 * Characters getSentence treats as breaks: ASCII and full-width punctuation, plus newline.
	 */
	String punc = ",.;?\"':(){}[]!，。；＂”“：？（）、！\n";
	String s_tag1 = A.isChinese ? "<b><font color=#FF0000>" : "<b>";
	String s_tag2 = A.isChinese ? "</font></b>" : "</b>";
	/**
	 * Context characters kept on each side of a match: 30 or 60 for Asian languages and 60 or 100
	 * otherwise, the larger on tablets.
	 */
	int pl = A.isAsiaLanguage ? (A.isTablet ? 60 : 30) : (A.isTablet ? 100 : 60);

	/**
	 * start is the index of the opening tag and end the index just past the closing tag.
	 */
	protected String getSentence(String s, int start, int end) {
		// The left cut is the first punctuation, else the first space, if it lies at least 10
		// before start; otherwise start-15, or 0. E.g. start 60 with a comma at 30 cuts at 30.
		int m1 = firstPunc(s);
		if (m1 == -1 || m1 > start-10)
			m1 = s.indexOf(" ");
		if (m1 == -1 || m1 > start-10) { 
			m1 = start < 15 ? 0 : start-15;
		}
		// Mirrors the left side: the cut is at least 10 past end, else end+15 capped at the
		// length. E.g. end 90, last punctuation 95 (too close), last space 150: cut at 150.
		int m2 = lastPunc(s);
		if (m2 == -1 || m2-end < 10)
			m2 = s.lastIndexOf(" ");
		if (m2 == -1 || m2-end < 10) {
			m2 = s.length() - end < 15 ? s.length() : end+15;
		}
		// Removes line breaks, any ideographic spaces after them, and tabs, so the snippet reads
		// as one line.
		s = "..." + s.substring(m1, m2).replaceAll("\n\u3000*", "").replaceAll("\n|\t", "").trim() + "...";
		return s;
	}
	
	protected int firstPunc(String s) {
		int i = -1;
		for (i=0; i<s.length(); i++) {
			if (punc.indexOf(s.charAt(i)) != -1)
				return i;
		}
		return -1;
	}
	
	protected int lastPunc(String s) {
		int i = -1;
		for (i=s.length()-1; i>=0; i--) {
			if (punc.indexOf(s.charAt(i)) != -1)
				return i;
		}
		return -1;
	}
	
	/**
	 * Messages: 0 refreshes the rows, 1 adds a hit and the live count, 2 restores the idle buttons
	 * and shows the final count as title and toast.
	 */
	Handler searchHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what==0)
				((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
			if (msg.what==1) {
				results.add((SearchResult)msg.obj);
				phTitle.setText(A.getContext().getString(R.string.book_found) + 
						" " + results.size());
			}
			if (msg.what==2) {
				showSearchButton(true);
				String s = A.getContext().getString(R.string.book_found) + 
						(results.size() >= MAX_RESULTS ? (">" + MAX_RESULTS) : (" " + results.size()));
				phTitle.setText(s);
				T.showToastText(getContext(), s);
			}
		}
	};
	
	/**
	 * The worker is not interrupted; it stops at its next isCurrentSearch check.
	 */
	private void stopSearch() {
		inSearching = false;
	}

	public void onClick(View v) {
		if (v==phExit) cancel();
		if (v==searchB) {
			try {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				// If nothing has focus, getCurrentFocus() returns null and the call throws; the
				// exception is logged and the search still starts.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				A.error(e);
			}			
			showSearchButton(false);
			startSearch();			
		}
		if (v==cancelB) {
			showSearchButton(true);
			stopSearch();
		}
		// The shared A flags change only when the options dialog's search button is pressed, which
		// reruns the search; cancel leaves them as they were.
		if (v==optionsB) {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.search_options, null);
			final CheckBox forwardCb = (CheckBox)ll.findViewById(R.id.forwardcb);
			final CheckBox caseCb = (CheckBox)ll.findViewById(R.id.casecb);
			final CheckBox wholeCb = (CheckBox)ll.findViewById(R.id.wholecb);
			forwardCb.setChecked(A.searchForwardOnly);
			caseCb.setChecked(A.searchCaseSensitive);
			wholeCb.setChecked(A.searchWholeWord);
			new MyDialog.Builder(getContext())
			.setIcon(R.drawable.searchoptions)
			.setTitle(R.string.search_options)
			.setView(ll)
	    	.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					A.searchForwardOnly = forwardCb.isChecked();
					A.searchCaseSensitive = caseCb.isChecked();
					A.searchWholeWord = wholeCb.isChecked();
					PrefSearch.this.onClick(searchB);
				}
			}).setNegativeButton(android.R.string.cancel, null)
			.show();
		}
	}
	
	/**
	 * true is the idle state with an editable key; false shows cancel and progress and locks the
	 * key.
	 */
	private void showSearchButton(boolean showSearch) {
		searchB.setVisibility(showSearch ? View.VISIBLE : View.GONE);
		optionsB.setVisibility(showSearch ? View.VISIBLE : View.GONE);
		cancelB.setVisibility(showSearch ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(showSearch ? View.GONE : View.VISIBLE);
		et.setEnabled(showSearch);
	}
	
	/**
	 * New rows are drawn when message 0 calls notifyDataSetChanged.
	 */
	private class ResultAdapter extends BaseAdapter {
		public int getCount() {
			return results != null ? results.size() : 0;
		}
		public Object getItem(int position) { return position;}
		public long getItemId(int position) {return position;}
		
		/**
		 * Reuses a recycled row, hides the page-number view of the chapter-list layout and renders
		 * the snippet html with A.myFromHtml.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View lay;
			if (convertView == null) {
				lay = LayoutInflater.from(getContext()).inflate(R.layout.chapter_list_item, null);
			} else {
				lay = convertView;
			}
			
			TextView tv = (TextView) lay.findViewById(R.id.chapter_list_tv);
			lay.findViewById(R.id.chapter_list_pageno).setVisibility(View.GONE);
			tv.setTextSize(A.isTablet ? 17 : 14);
			tv.setTextColor(Color.BLACK);

			SearchResult _result = results.get(position);
			tv.setText(A.myFromHtml(_result.html));
			
			return lay;
		}
	}
}
