/*
 * Lists every voice from VoicesManager.voices as a row with a radio button that selects the voice
 * and an open button that shows its scenes. getView binds the checked state from
 * VoicesManager.selectedVoice, briefly tagging the radio button with -1 so the change listener
 * ignores that programmatic change. A user check calls VoicesManager.selectVoice and refreshes all
 * rows. The adapter itself handles every open button, replacing the fragment container with a
 * ScenesFragment for the voice index kept in the button's tag; read-only voices have that button
 * hidden.
 */
package co.telronor.tinytalk;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;

public class VoicesDataAdapter extends BaseAdapter implements View.OnClickListener {
    private Activity mActivity;
    private LayoutInflater mInflater;

    public VoicesDataAdapter() {
    }

    public VoicesDataAdapter(Activity activity) {
        this.mActivity = activity;
        this.mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return VoicesManager.voices.size();
    }

    @Override
    public Object getItem(int position) {
        return VoicesManager.voices.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        VoicesManager.Voice voice = VoicesManager.voices.get(position);

        VoiceItemViewHolder voiceItemViewHolder = null;
        if (view != null) {
            voiceItemViewHolder = (VoiceItemViewHolder)view.getTag();
        }

        // Same reuse rule as the sounds list: a recycled row built for another position is thrown
        // away and a new one inflated.
        if (view == null || voiceItemViewHolder.position != position) {
            view = mInflater.inflate(R.layout.voice_item, null);

            voiceItemViewHolder = new VoiceItemViewHolder();
            voiceItemViewHolder.position = position;

            voiceItemViewHolder.rbVoice = view.findViewById(R.id.rbVoice);
            voiceItemViewHolder.rbVoice.setTag(position);
            voiceItemViewHolder.rbVoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // A tag of -1 marks a check change made by getView during binding, not by the
                    // user. Example: binding row 2 sets the tag to -1, setChecked(true) fires this
                    // listener and it skips selectVoice; the tag is then set back to 2.
                    if (isChecked && (Integer)compoundButton.getTag() != -1) {
                        VoicesManager.selectVoice((Integer)compoundButton.getTag());
                        // Rebinds every row from selectedVoice, so the previously chosen row is
                        // unchecked.
                        notifyDataSetChanged();
                    }
                }
            });

            voiceItemViewHolder.ibOpenVoice = view.findViewById(R.id.ibOpenVoice);
            // All open buttons share this adapter as listener; onClick learns the voice from the
            // tag set on each bind.
            voiceItemViewHolder.ibOpenVoice.setOnClickListener(this);

            view.setTag(R.id.rbVoice, voiceItemViewHolder.rbVoice);
            view.setTag(voiceItemViewHolder);
        }

        voiceItemViewHolder.rbVoice.setText(voice.name);
        // Order matters: the -1 tag must be in place before setChecked and the real position
        // restored after it, otherwise binding a row would count as a user selection.
        voiceItemViewHolder.rbVoice.setTag(-1);
        voiceItemViewHolder.rbVoice.setChecked(VoicesManager.selectedVoice.equals(voice));
        voiceItemViewHolder.rbVoice.setTag(position);
        voiceItemViewHolder.ibOpenVoice.setTag(position);

        // INVISIBLE hides the open button for read-only voices while keeping its space in the row
        // layout.
        if (voice.readonly) {
            voiceItemViewHolder.ibOpenVoice.setVisibility(View.INVISIBLE);
        } else {
            voiceItemViewHolder.ibOpenVoice.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Adding the replace to the back stack lets the back button return to this voice list.
        FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
        ScenesFragment scenesFragment = new ScenesFragment();
        Bundle data = new Bundle();
        data.putInt("Voice", (Integer)view.getTag());
        scenesFragment.setArguments(data);
        fragmentTransaction.replace(R.id.fragment_container, scenesFragment).addToBackStack(null).commit();
    }

    static class VoiceItemViewHolder {
        int position;
        RadioButton rbVoice;
        ImageButton ibOpenVoice;
    }
}
