/*
 * Shows the sounds of one scene for one voice as list rows, each with the sound's name and delete,
 * play and record buttons. getView builds or reuses a row, then sets whether delete and play are
 * usable from whether the voice file exists. All play and record handlers share mActiveButton, so
 * only one playback or recording runs at a time. Starting playback passes this adapter to
 * VoicesManager.playSound, and onCompletion later resets the active button on the UI thread.
 * Deleting, stopping a recording or a finished playback lead back to getView through
 * notifyDataSetChanged or through the cleared button.
 */
package co.telronor.tinytalk;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import co.telronor.tinytalk.dialogs.ConfirmDialog;
import co.telronor.tinytalk.dialogs.MessageDialog;

public class SoundsDataAdapter extends BaseAdapter implements MediaPlayer.OnCompletionListener {
    /**
     * Used for the inflater, for dialogs and strings, and to post completion work onto the UI
     * thread.
     */
    private Activity mActivity;
    private LayoutInflater mInflater;
    private VoicesManager.Voice mVoice;
    private ScenesManager.Scene mScene;
    /**
     * The play or record button whose action is in progress, or null when idle. While it is set,
     * clicks on any other play or record button do nothing, because each start branch needs it to
     * be null.
     */
    private ImageButton mActiveButton;

    public SoundsDataAdapter() {
    }

    /**
     * The voice and scene are fixed for the adapter's lifetime; every row indexes into this
     * scene's sounds list.
     */
    public SoundsDataAdapter(Activity activity, VoicesManager.Voice voice, ScenesManager.Scene scene) {
        this.mActivity = activity;
        this.mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mVoice = voice;
        this.mScene = scene;
    }

    @Override
    public int getCount() {
        // Read live from the scene's list on each call, so notifyDataSetChanged picks up any
        // change to it.
        return mScene.sounds.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ScenesManager.Sound sound = mScene.sounds.get(position);

        // Stays null when there is no recycled view; the check below never reads it in that case
        // because of short-circuit evaluation.
        SoundItemViewHolder soundItemViewHolder = null;
        if (view != null) {
            soundItemViewHolder = (SoundItemViewHolder)view.getTag();
        }

        // A recycled row is reused only if it was built for this same position, because the name
        // and all button tags are set only at inflation. Example: a row built for position 3
        // offered for position 7 fails 3 != 7 and a fresh row is inflated, so clicks cannot reach
        // sound 3.
        if (view == null || soundItemViewHolder.position != position) {
            view = mInflater.inflate(R.layout.sound_item, null);

            soundItemViewHolder = new SoundItemViewHolder();
            soundItemViewHolder.position = position;

            soundItemViewHolder.tvSoundName = view.findViewById(R.id.tvSoundName);
            soundItemViewHolder.tvSoundName.setText(sound.name);

            soundItemViewHolder.ibDeleteSound = view.findViewById(R.id.ibDeleteSound);
            // The click handler reads the row index back from this tag rather than capturing it.
            soundItemViewHolder.ibDeleteSound.setTag(position);
            soundItemViewHolder.ibDeleteSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int soundIndex = (Integer)view.getTag();
                    // soundIndex is the row position from the tag, so the confirmation text and the
                    // deleted sound both come from mScene.sounds at that index.
                    ConfirmDialog.show(mActivity, "", mActivity.getString(R.string.action_delete_sound_message, mScene.sounds.get(soundIndex).name), new ConfirmDialog.OnConfirmationHandler() {
                        @Override
                        public void onConfirmation() {
                            // A true return from deleteSound triggers the list refresh; false
                            // shows the delete error dialog.
                            if (VoicesManager.deleteSound(mVoice, mScene, mScene.sounds.get(soundIndex))) {
                                notifyDataSetChanged();
                            } else {
                                MessageDialog.show(mActivity, mActivity.getString(R.string.error), mActivity.getString(R.string.action_delete_sound_error));
                            }
                        }
                    });
                }
            });

            soundItemViewHolder.ibPlaySound = view.findViewById(R.id.ibPlaySound);
            soundItemViewHolder.ibPlaySound.setTag(position);
            soundItemViewHolder.ibPlaySound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A second click on the button that started playback stops it, restores the
                    // play icon and frees the active slot.
                    if (VoicesManager.isPlaying() && view == mActiveButton) {
                        mActiveButton.setImageResource(android.R.drawable.ic_media_play);
                        mActiveButton = null;
                        VoicesManager.stopPlayingSound();
                    } else if (mActiveButton == null) {
                        mActiveButton = (ImageButton) view;
                        mActiveButton.setImageResource(android.R.drawable.ic_media_pause);
                        VoicesManager.playSound(mVoice, mScene, mScene.sounds.get((Integer)view.getTag()), SoundsDataAdapter.this);
                    }
                }
            });

            soundItemViewHolder.ibRecordSound = view.findViewById(R.id.ibRecordSound);
            soundItemViewHolder.ibRecordSound.setTag(position);
            soundItemViewHolder.ibRecordSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stopping a recording refreshes the list so getView re-checks the voice file
                    // and enables play and delete for the newly recorded sound.
                    if (VoicesManager.isRecording() && view == mActiveButton) {
                        mActiveButton.setImageResource(android.R.drawable.ic_btn_speak_now);
                        mActiveButton = null;
                        VoicesManager.stopRecordingSound();
                        notifyDataSetChanged();
                    } else if (mActiveButton == null) {
                        mActiveButton = (ImageButton) view;
                        mActiveButton.setImageResource(android.R.drawable.ic_media_pause);
                        // When recordSound returns false, the error is shown and the button goes
                        // back to its idle icon with the slot freed, so another action can start.
                        if (!VoicesManager.recordSound(mVoice, mScene, mScene.sounds.get((Integer)view.getTag()))) {
                            MessageDialog.show(mActivity, mActivity.getString(R.string.error), mActivity.getString(R.string.action_record_sound_error));
                            mActiveButton.setImageResource(android.R.drawable.ic_btn_speak_now);
                            mActiveButton = null;
                        }
                    }
                }
            });

            view.setTag(soundItemViewHolder);
        }

        // Runs on every getView, reused rows included, so button state follows the file on disk.
        // With no file, delete and play are dimmed to half opacity and disabled; record stays
        // enabled.
        if (!VoicesManager.isVoiceFileExists(mVoice, mScene, sound)) {
            soundItemViewHolder.ibDeleteSound.setAlpha(0.5f);
            soundItemViewHolder.ibDeleteSound.setEnabled(false);
            soundItemViewHolder.ibPlaySound.setAlpha(0.5f);
            soundItemViewHolder.ibPlaySound.setEnabled(false);
        } else {
            soundItemViewHolder.ibDeleteSound.setAlpha(1f);
            soundItemViewHolder.ibDeleteSound.setEnabled(true);
            soundItemViewHolder.ibPlaySound.setAlpha(1f);
            soundItemViewHolder.ibPlaySound.setEnabled(true);
        }

        return view;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Nothing to reset when the button was already cleared, for example by a stop click.
        if (mActiveButton == null) {
            return;
        }

        // The icon change and the clearing of mActiveButton are posted to the UI thread, where the
        // click handlers also read and write it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActiveButton.setImageResource(android.R.drawable.ic_media_play);
                mActiveButton = null;
            }
        });
    }

    /**
     * Caches a row's views and the position the row was built for; getView compares that position
     * to decide on reuse.
     */
    static class SoundItemViewHolder {
        int position;
        TextView tvSoundName;
        ImageButton ibDeleteSound;
        ImageButton ibPlaySound;
        ImageButton ibRecordSound;
    }
}
