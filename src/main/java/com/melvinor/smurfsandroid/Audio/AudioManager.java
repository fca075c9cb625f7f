package com.melvinor.smurfsandroid.Audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.cyreria.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class will cache a certain number of MediaPlayer objects, id'd by type.  If the necessary
 * number of MediaPlayers to satisfy what's requesting to be played, a new MediaPlayer will be
 * created in the cache, and that item will be played if it will not exceed MAXIMUM_MEDIA_PLAYERS.
 */
public class AudioManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * The cache never grows past this many players; completed players stay in it and are reused,
     * so this caps the total players alive at once.
     */
    private static final int MAXIMUM_MEDIA_PLAYERS = 10;
    private static final boolean RELEASED_COMPLETED_MEDIA_PLAYERS = false;
    private static final String TAG = "AudioManager";

    /**
     * Internal object to easily track a MediaPlayer with its relevant tracking information.
     * @See #m_mediaPlayerHandles
     */
    private static class MediaPlayerHandle {
        /**
         * A handle's key and resource id are rewritten each time playSound reuses it, so they
         * describe the last sound it was given, not the first.
         */
        private int m_key;
        private int m_resourceId;
        private MediaPlayer m_mediaPlayer;

        public MediaPlayerHandle(int key, int resourceId, MediaPlayer mediaPlayer) {
            m_key = key;
            m_resourceId = resourceId;
            m_mediaPlayer = mediaPlayer;
        }

        public int getKey() {
            return m_key;
        }

        public MediaPlayer getMediaPlayer() {
            return m_mediaPlayer;
        }

        public int getResourceId() {
            return m_resourceId;
        }

        public void setKey(int key) {
            m_key = key;
        }

        public void setResourceId(int resourceId) {
            m_resourceId = resourceId;
        }
    }

    private Context m_context;
    private ArrayList<MediaPlayerHandle> m_mediaPlayerHandles;
    private ArrayList<MediaPlayer> m_preparingMediaPlayers;
    private HashMap<Integer, Integer> m_sounds;

    public AudioManager(Context context) {
        m_context = context;
        m_mediaPlayerHandles = new ArrayList<MediaPlayerHandle>();
        m_preparingMediaPlayers = new ArrayList<MediaPlayer>();
        m_sounds = new HashMap<Integer, Integer>();
    }

    /**
     * Returns a player with its data source set to resourceId, or null. The first idle player is
     * reused; if its data source cannot be set, null is returned without trying the others. A new
     * player is created only when none is idle and the cap is not reached.
     */
    private MediaPlayerHandle getMediaPlayerHandle(int key, int resourceId) {
        // Make sure we even know about this resource
        if (m_sounds.containsValue(resourceId)) {
            // See if we have a media player ready to be consumed
            for (int i = 0; i < m_mediaPlayerHandles.size(); i++) {
                MediaPlayerHandle mediaPlayerHandle = m_mediaPlayerHandles.get(i);
                MediaPlayer mediaPlayer = mediaPlayerHandle.getMediaPlayer();
                if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying() && !m_preparingMediaPlayers.contains(mediaPlayer)) {
                        // We have a media player object that is neither playing nor preparing
                        // Set the datasource
                        if (!setMediaPlayerDataSource(mediaPlayer, resourceId)) {
                            // We failed to set the data source
                            return null;
                        }

                        return mediaPlayerHandle;
                    }
                }
            }

            // We have not yet returned, so we did not find an item we could immediately use
            int currentMediaPlayerCount = m_mediaPlayerHandles.size();

            // Players are only removed by releaseMediaPlayer, so once ten exist every further
            // sound needs one of them to be idle.
            if (currentMediaPlayerCount >= MAXIMUM_MEDIA_PLAYERS) {
                Log.w(TAG, "Playing too many sound effects currently, cannot add another sound. " +
                        "(Playing: " + currentMediaPlayerCount + "/" + MAXIMUM_MEDIA_PLAYERS + ")");
                return null;
            }

            // Create a new media player
            MediaPlayer mediaPlayer = new MediaPlayer();

            // Set the data source
            if (!setMediaPlayerDataSource(mediaPlayer, resourceId)) {
                // We failed to set the data source
                return null;
            }

            // Add the new MediaPlayerHandle to our list
            MediaPlayerHandle mediaPlayerHandle = new MediaPlayerHandle(key, resourceId, mediaPlayer);
            m_mediaPlayerHandles.add(mediaPlayerHandle);
            return mediaPlayerHandle;
        } else {
            Log.w(TAG, "getMediaPlayer cannot be used on an unregistered sound.");
            return null;
        }
    }

    /**
     * -1 marks an unregistered key; playSound relies on this value to stop early.
     */
    private int getResourceIdForSoundKey(int key) {
        if (!m_sounds.containsKey(key)) {
            // No resource id belongs to this key
            return -1;
        }
        
        return m_sounds.get(key);
    }

    /**
     * Matched by identity. The handle is removed before release so no released player can be
     * handed out again.
     */
    private void releaseMediaPlayer(MediaPlayer mediaPlayer) {
        //Remove from list and release
        for(int i = 0; i < m_mediaPlayerHandles.size(); i++) {
            if (mediaPlayer == m_mediaPlayerHandles.get(i).getMediaPlayer()) {
                m_mediaPlayerHandles.remove(i);

                //Stop and release the media player UNLESS the media player is not currently playing
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.release();
                break;
            }
        }
    }

    /**
     * Returns false when the resource cannot be opened or the player rejects it; the caller then
     * gives up on this sound.
     */
    private boolean setMediaPlayerDataSource(MediaPlayer mediaPlayer, int resourceId) {
        boolean result = true;
        AssetFileDescriptor afd = m_context.getResources().openRawResourceFd(resourceId);
        if (afd == null) {
            Log.w(TAG, "Could not find raw resource file descriptor for resource id: " + resourceId);
            return false;
        }

        try {
            // setDataSource is only allowed in the Idle state. A reused player is completed or
            // prepared, so reset must come first.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } catch (IOException e) {
            Log.w(TAG, "IOException when trying to use AssetFileDescriptor for " +
                    "resource id: " + resourceId);
            result = false;
        } catch (Exception e) {
            Log.w(TAG, "Generic exception when trying to setMediaPlayerDataSource:" + e.getMessage());
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private void startMediaPlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.start();
            }
            catch(IllegalStateException e) {
                Log.w(TAG, "IllegalStateException thrown in startMediaPlayer: " + e.getMessage());
            }
        }
    }

    /**
     * The first registration for a key wins; a duplicate key returns false and keeps the existing
     * resource.
     */
    public boolean addSound(int key, int resourceId) {
        if (m_sounds != null) {
            if (!m_sounds.containsKey(key)) {
                m_sounds.put(key, resourceId);
                return true;
            }
        }

        return false;
    }

    /**
     * Only the first handle with this key is checked; later handles sharing the key are ignored.
     */
    public boolean isSoundPlayingWithKey(int key) {
        // Look for the media player assigned to this key
        for (int i = 0; i < m_mediaPlayerHandles.size(); i++) {
            MediaPlayerHandle mediaPlayerHandle = m_mediaPlayerHandles.get(i);
            MediaPlayer mediaPlayer = mediaPlayerHandle.getMediaPlayer();
            if (mediaPlayerHandle.getKey() != key) {
                continue;
            }

            return mediaPlayer.isPlaying();
        }

        return false;
    }

    public boolean isSoundPlayingWithResourceId(int resourceId) {
        // Look for the media player assigned to this resource
        for (int i = 0; i < m_mediaPlayerHandles.size(); i++) {
            MediaPlayerHandle mediaPlayerHandle = m_mediaPlayerHandles.get(i);
            MediaPlayer mediaPlayer = mediaPlayerHandle.getMediaPlayer();
            if (mediaPlayerHandle.getResourceId() != resourceId) {
                continue;
            }

            return mediaPlayer.isPlaying();
        }

        return false;
    }

    /**
     * Playback is asynchronous: prepareAsync here, then onPrepared starts the player. Unknown keys
     * and a full cache return silently.
     */
    public void playSound(int key) {
        // Get the corresponding resourceId for the sound key
        int resourceId = getResourceIdForSoundKey(key);
        if (resourceId == -1) {
            // We do not know about this sound
            return;
        }

        // Try to find a MediaPlayer handle that is ready to play this resource
        MediaPlayerHandle mediaPlayerHandle = getMediaPlayerHandle(key, resourceId);
        if (mediaPlayerHandle == null) {
            // We couldn't find a MediaPlayer handle, so this resource cannot be played
            return;
        }

        // Update the key and resource id (This allows for different resources to play from the same key)
        mediaPlayerHandle.setKey(key);
        mediaPlayerHandle.setResourceId(resourceId);

        // Ensure the MediaPlayer has a listener for when it completes or errors out
        MediaPlayer mediaPlayer = mediaPlayerHandle.getMediaPlayer();
        // Listeners are attached before prepareAsync so the prepared callback cannot be missed.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);

        try {
            mediaPlayer.prepareAsync();
            m_preparingMediaPlayers.add(mediaPlayer);
        } catch (IllegalStateException e) {
            Log.w(TAG, "IllegalStateException in playSound with key: " + key + ": " + e.getMessage());
            // The player is dropped from the cache and playSound runs again, which reuses an idle
            // player or creates a new one.
            releaseMediaPlayer(mediaPlayer);
            playSound(key);
        }
    }

    // MediaPlayer.OnCompletionListener interface
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Completed media players are kept in the cache for reuse
    }

    // MediaPlayer.OnErrorListener interface
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.w(TAG, "MediaPlayer encountered an error.  what: " + what + " extra: " + extra);
        m_preparingMediaPlayers.remove(mediaPlayer);
        // Returning false means the error is not handled, so MediaPlayer then calls onCompletion.
        return false;
    }

    // MediaPlayer.OnPreparedListener interface
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        m_preparingMediaPlayers.remove(mediaPlayer);
        startMediaPlayer(mediaPlayer);
    }
}
