/*
 * Fills a ListView with one row per scene from ScenesManager.scenes, showing the scene's name and
 * sound count for a given voice. Each row's open button replaces the content of fragment_container
 * with a SoundsFragment. The voice and scene are passed as indexes, and the change goes on the
 * back stack so Up or Back returns to the list.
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
import android.widget.ImageButton;
import android.widget.TextView;

public class ScenesDataAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Activity mActivity;
    private VoicesManager.Voice mVoice;

    public ScenesDataAdapter() {
    }

    public ScenesDataAdapter(Activity activity, VoicesManager.Voice voice) {
        mActivity = activity;
        // The inflater comes from the activity, so row layouts use its context.
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mVoice = voice;
    }

    @Override
    public int getCount() {
        return ScenesManager.scenes.size();
    }

    @Override
    public Object getItem(int position) {
        return ScenesManager.scenes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, because scenes have no numeric id.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ScenesManager.Scene scene = ScenesManager.scenes.get(position);
        // A recycled row is rebuilt when its holder belongs to another position. For example, the
        // view made for row 0 is inflated anew when offered for row 5, so its name and listener
        // never carry over. When the position matches, only the counter is refreshed.
        SceneItemViewHolder holder = view!=null ? (SceneItemViewHolder)view.getTag() : null;
        if (view==null || holder.position!=position){
            view = mInflater.inflate(R.layout.scene_item, null);
            holder = new SceneItemViewHolder();
            holder.position = position;
            holder.tvSceneName = view.findViewById(R.id.tvSceneName);
            holder.tvSceneName.setText(scene.name);

            holder.tvSceneCounter = view.findViewById(R.id.tvSceneCounter);

            holder.ibOpenScene = view.findViewById(R.id.ibOpenScene);
            // The position is stored on the button and read back from the clicked view's tag.
            holder.ibOpenScene.setTag(position);
            holder.ibOpenScene.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
                    SoundsFragment soundsFragment = new SoundsFragment();
                    Bundle args = new Bundle();
                    // The voice is passed as its index in VoicesManager.voices, and the fragment
                    // looks it up again.
                    args.putInt("Voice", VoicesManager.voices.indexOf(mVoice));
                    args.putInt("Scene", (Integer)view.getTag());
                    soundsFragment.setArguments(args);
                    fragmentTransaction.replace(R.id.fragment_container, soundsFragment).addToBackStack(null).commit();
                }
            });
            view.setTag(holder);
        }
        // Set on every bind, so a reused row shows the current number of sounds.
        holder.tvSceneCounter.setText(String.valueOf(scene.sounds.size()));
        return view;
    }

    static class SceneItemViewHolder{
        int position;
        ImageButton ibOpenScene;
        TextView tvSceneName;
        TextView tvSceneCounter;
    }
}
