/*
 * Plays app sounds through Android MediaPlayer instances, keyed by caller-chosen sound IDs that
 * addSound maps to resource IDs. One-shot and looping sounds each keep a player list and an ID
 * list whose positions match, ordered from least to most recently started; a full list evicts and
 * releases its head. initSounds must run first, since it creates every list and the map, and end
 * releases all players and empties the map. The play, stop and volume methods are synchronized on
 * the manager, so calls from PlaySoundTask and direct callers do not interleave list updates.
 */
package com.melvinor.smurfsandroid;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;

public class SoundManager extends Thread {

	// PLAYER MATTERS
	private final int MaxPlayers = 8;
	private final int MaxLoopPlayers = 4;

    // MEDIA PLAYER QUEUES
    private LinkedList <MediaPlayer> SoundQueue;
    private LinkedList <MediaPlayer> LoopSoundQueue;
    private LinkedList <Integer> Id_SoundQueue;
    private LinkedList <Integer> Id_LoopSoundQueue;
    /**
     * Maps a sound ID to a raw resource ID; a play request for an ID missing here does nothing.
     */
    private HashMap <Integer, Integer> SoundFileMap;
    
    // MEDIA PLAYER PARAMETERS
	private AudioManager mAudioManager; 
	private Context mContext;
	
	// RUNNING STATUS
	public boolean isRunning;
	
	/**
	 * Registers or replaces the resource for an ID; initSounds must already have created the map.
	 */
	public void addSound(int SoundID, int ResID)
	{
		SoundFileMap.put(SoundID,  ResID);
	}
	
	public void begin(){
		isRunning = true;
		this.start();
	}
	
	public native void setEnabled(boolean enabled);
	
	/**
	 * Stops and releases every queued player and empties all lists and the map, so later play
	 * calls do nothing until sounds are added again.
	 */
	public synchronized void end(){
        Log.v("SOUNDMANAGER IS RELEASED!", "SOUNDMANAGER IS RELEASED");
		isRunning = false;
		
		// Clear  soundfilemap
		SoundFileMap.clear();
		
		// Clear Sound
		while (SoundQueue.size() > 0)
		{
			MediaPlayer player = SoundQueue.poll();
			player.stop();
			player.release();
		}
		SoundQueue.clear();
		Id_SoundQueue.clear();
		
		// Clear Looped Sound
		while (LoopSoundQueue.size() > 0)
		{
			MediaPlayer player = LoopSoundQueue.poll();
			player.stop();
			player.release();
		}
		LoopSoundQueue.clear();
		Id_LoopSoundQueue.clear();
	}
	
	public void initSounds(Context context)
	{
		mContext = context;
		
		// Create Sound Queue Array
    	SoundQueue = new LinkedList <MediaPlayer>();
    	Id_SoundQueue = new LinkedList <Integer>();
    	LoopSoundQueue = new LinkedList <MediaPlayer>();
    	Id_LoopSoundQueue = new LinkedList <Integer>();
    	SoundFileMap = new HashMap <Integer, Integer>();
    	
    	mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Only the one-shot queue is consulted; an ID that is not queued, or whose list position has
	 * no player, reports false.
	 */
	public synchronized boolean isPlaying(int SoundID)
	{
		if (Id_SoundQueue.contains(SoundID) == true)
		{
			int QueuePos = Id_SoundQueue.indexOf(SoundID);
			
			if (SoundQueue.size() > QueuePos)
			{
				return SoundQueue.get(QueuePos).isPlaying();
			}
		}
		
		return false;
	}
	
	public synchronized void playLoopedSound(int SoundID, float Volume){
		try {
			if (SoundFileMap.containsKey(SoundID) == true)
			{			
				// If it's there, remove it from the queue
				MediaPlayer player = null;
				
				// A queued ID reuses its player: it is paused, rewound to the start and taken out
				// so it can be appended again at the tail.
				if (Id_LoopSoundQueue.contains(SoundID) == true)
				{
					int QueuePos = Id_LoopSoundQueue.indexOf(SoundID);
					
					if (LoopSoundQueue.size() > QueuePos)
					{
						player = LoopSoundQueue.get(QueuePos);
						
						if (player.isPlaying()){
							player.pause();

						}
						player.seekTo(0);
						LoopSoundQueue.remove(player);
					}
					// QueuePos is an int, so this removes by index, keeping the ID list aligned
					// with the player list.
					Id_LoopSoundQueue.remove(QueuePos);
				}
				else{
					// Example: with 8 loops queued, a new ID releases the oldest player at the
					// head, and the list is back at 8 after the append below.
					if (LoopSoundQueue.size() >= MaxPlayers)
					{
						// Pull it out and release it
						player = LoopSoundQueue.poll();
						player.stop();
						player.release();
						
						Id_LoopSoundQueue.poll();
					}
					
					// create returns null when the resource cannot be prepared; the null check
					// below then leaves both lists without this ID.
					player = MediaPlayer.create(mContext, SoundFileMap.get(SoundID));
				}
				
				if (player != null)
				{
					LoopSoundQueue.add(player);
					
					player.setLooping(true);
					player.setVolume(Volume, Volume);
					player.start();
					Id_LoopSoundQueue.add(SoundID);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public synchronized void playSound(int SoundID, float Volume){
		try {
			if (SoundFileMap.containsKey(SoundID) == true)
			{
				// If it's there, remove it from the queue
				MediaPlayer player = null;

				// Restarting an already queued one-shot sound moves it to the tail, making it the
				// last candidate for eviction.
				if (Id_SoundQueue.contains(SoundID) == true)
				{
					int QueuePos = Id_SoundQueue.indexOf(SoundID);
					
					if (SoundQueue.size() > QueuePos)
					{
						player = SoundQueue.get(QueuePos);
						
						if (player.isPlaying())
							player.pause();
						
						player.seekTo(0);
						SoundQueue.remove(player);
					}
					
					Id_SoundQueue.remove(QueuePos);
				}
				else{
					if (SoundQueue.size() >= MaxPlayers)
					{
						// Pull it out and release it
						player = SoundQueue.poll();
						player.stop();
						player.release();

						Id_SoundQueue.poll();
					}
					
					player = MediaPlayer.create(mContext, SoundFileMap.get(SoundID));
				}
				
				if (player != null)
				{
					SoundQueue.add(player);
					
					// Now play the sound
					player.setLooping(false);
					player.setVolume(Volume, Volume);
					player.start();
					Id_SoundQueue.add(SoundID);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
 
	/**
	 * Runs playSound on an AsyncTask worker thread instead of the caller's thread.
	 */
	void readySound(int SoundID, float Volume) {
		new PlaySoundTask(SoundID, Volume).execute();
    }
	
	/**
	 * Applies one volume to every player in both queues; the array is reused for the loop queue,
	 * and each loop is bounded by that queue's own size.
	 */
	public synchronized void setVolume(float Volume){
		try {
			MediaPlayer[] players = new MediaPlayer[MaxPlayers];
			
			// Go through the Sound Queue
			SoundQueue.toArray(players);
			
			for (int i=0;i<SoundQueue.size();i++)
			{
				if (players[i] != null)
					players[i].setVolume(Volume, Volume);
			}
			
			// Go through Loop Queue
			LoopSoundQueue.toArray(players);
			
			for (int i=0;i<LoopSoundQueue.size();i++)
			{
				if (players[i] != null)
					players[i].setVolume(Volume, Volume);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Changes only a one-shot sound; looping sounds are not looked up here.
	 */
	public synchronized void setVolume(int SoundID, float Volume){
		try {
			if (Id_SoundQueue.contains(SoundID) == true)
			{
				int QueuePos = Id_SoundQueue.indexOf(SoundID);
				MediaPlayer player = SoundQueue.get(QueuePos);
				player.setVolume(Volume, Volume);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Stopping releases the player, so a later playLoopedSound for this ID creates a fresh one.
	 */
	public synchronized void stopLoopSound(int SoundID){
		if (Id_LoopSoundQueue.contains(SoundID) == true)
		{
			int QueuePos = Id_LoopSoundQueue.indexOf(SoundID);
			
			if (LoopSoundQueue.size() > QueuePos)
			{
				MediaPlayer player = LoopSoundQueue.get(QueuePos);
				
				if (player.isPlaying())
					player.stop();
				
				if (player != null)
					player.release();
				
				LoopSoundQueue.remove(player);
			}
			
			Id_LoopSoundQueue.remove(QueuePos);
		}
	}
	
	public synchronized void stopSound(int SoundID){
		if (Id_SoundQueue.contains(SoundID) == true)
		{
			int QueuePos = Id_SoundQueue.indexOf(SoundID);
			
			if (SoundQueue.size() > QueuePos)
			{
				MediaPlayer player = SoundQueue.get(QueuePos);

				if (player.isPlaying())
					player.stop();
				
				if (player != null)
					player.release();
				
				SoundQueue.remove(player);
			}
			
			Id_SoundQueue.remove(QueuePos);
		}
	}
	
	public void unloadSound(int SoundID){

	}

    /**
     * Background wrapper used by readySound; it skips playback when the app-wide manager reference
     * is null.
     */
    class PlaySoundTask extends AsyncTask<String, Void, Void> {
    	int mWhat;
    	float mVolume;
    	
    	public PlaySoundTask(int What, float Volume){
    		Log.d("PlaySound", "Number=" + What);
    		mWhat = What;
    		mVolume = Volume;
    	}
    	
    	@Override
        protected void onPreExecute() {
         }

    	@Override
    	protected Void doInBackground(String... params) {
    		if (SmurfsAndroid.mSoundManager == null)
    			Log.v("SOUNDMANAGER", "IS NULL IGNORE PLAYSOUND");
    		else {
    			Log.v("SOUNDMANAGER", "IS FINE, GO AHEAD AND PLAYSOUND");
        		playSound(mWhat, mVolume);
    		}
    		
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    	}
     }
}
