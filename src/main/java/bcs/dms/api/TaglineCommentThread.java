/*
 * Groups a user's tagline comments into conversations keyed by the other party's id. Each
 * conversation is kept sorted oldest first, and conversations are ordered by their newest comment.
 */
package bcs.dms.api;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaglineCommentThread implements Comparable<TaglineCommentThread> {

	private List<TaglineComment> thread = new ArrayList<TaglineComment>();

	private User me = null;
	private User you = null;
	private int taglineId = 0;
	
	/**
	 * Whichever of a and b is not me becomes you; if neither matches, a is taken.
	 */
	public TaglineCommentThread(int tag_id, User a, User b, User me){
		this.taglineId = tag_id;
		if(a.getId() == me.getId()){
			you = b;
		}else{
			you = a;
		}
	}
	
	public User getMe(){
		return this.me;
	}
	
	public User getYou(){
		return this.you;
	}
	
	public int getTaglineId(){
		return this.taglineId;
	}
	
	public List<TaglineComment> getThread(){
		return this.thread;
	}

	public void add(TaglineComment comment){
		addNoSort(comment);
		sort();
	}

	private void addNoSort(TaglineComment comment){
		thread.add(comment);
	}
	
	private void sort(){
		Collections.sort(thread);
	}

	/**
	 * Relies on the thread being non-empty and sorted. separateIntoThreads only creates a thread
	 * together with a first comment for it.
	 */
	public TaglineComment getLatest(){
		return thread.get(thread.size()-1);
	}

	/**
	 * Walks back from the newest comment to the latest one sent by you, falling back to the newest
	 * overall.
	 */
	public TaglineComment getYourLatest(){
		for(int i = thread.size()-1; i >= 0; i--){
			if(thread.get(i).getSender().getId() == you.getId())
				return thread.get(i);
		}

		return getLatest();
	}

	public static List<TaglineCommentThread> separateIntoThreads(List<TaglineComment> comments, User me){
		SparseArray<TaglineCommentThread> threads = new SparseArray<TaglineCommentThread>();
		for(TaglineComment comment : comments){
			// Comments are appended unsorted and each thread is sorted once afterwards, rather
			// than once per insert as add does.
			if(threads.get(comment.getYou(me).getId()) == null){
				threads.put(comment.getYou(me).getId(), new TaglineCommentThread(comment.getTaglineId(), comment.getSender(), comment.getTarget(), me));
			}
			threads.get(comment.getYou(me).getId()).addNoSort(comment);
		}

		List<TaglineCommentThread> threadList = new ArrayList<TaglineCommentThread>();
		for(int i = 0; i < threads.size(); i++){
			threads.valueAt(i).sort();
			threadList.add( threads.valueAt(i) );
		}

		Collections.sort(threadList);

		return threadList;
	}

	@Override
	public int compareTo(TaglineCommentThread other) {
		if(getLatest().getSent().getTime() < other.getLatest().getSent().getTime())
			return -1;
		else if(getLatest().getSent().getTime() > other.getLatest().getSent().getTime())
			return 1;
		else{
			
			// Equal latest times fall back to the other party's id, so distinct threads do not
			// compare as equal.
			if(you.getId() < other.you.getId())
				return -1;
			else if(you.getId() > other.you.getId())
				return 1;
			return 0;
		}
	}
}
