/*
 * Shows a list of ChatBotRule items, each with its keywords, its reply, an active switch and a
 * delete button. User actions are reported through OnRuleInteractionListener, and the adapter
 * never changes the list itself. It keeps the caller's list reference, so after a delete the
 * caller must update that list and notify the adapter before the rows change. Switch tints are set
 * on bind and again on each toggle.
 */
package com.telverel.sms;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.List;

public class ChatBotAdapter extends RecyclerView.Adapter<ChatBotAdapter.ViewHolder> {

    private List<ChatBotRule> rulesList;
    private Context context;
    private OnRuleInteractionListener listener;

    public interface OnRuleInteractionListener {
        void onRuleDeleted(ChatBotRule rule, int position);
        void onRuleToggled(ChatBotRule rule, boolean isActive);
    }

    /**
     * listener is called without a null check in the bind handlers, so it must not be null.
     */
    public ChatBotAdapter(Context context, List<ChatBotRule> rulesList, OnRuleInteractionListener listener) {
        this.context = context;
        this.rulesList = rulesList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chatbot_rule, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatBotRule rule = rulesList.get(position);

        holder.tvKeywords.setText(rule.getKeywords());
        holder.tvReply.setText(rule.getReply());

        // Handle Switch State & Colors
        // Set OnCheckedChangeListener to null first so a recycled holder's old listener doesn't fire on setChecked
        holder.switchActive.setOnCheckedChangeListener(null);
        holder.switchActive.setChecked(rule.isActive());
        // Sets the tint from the rule's stored state, so a recycled row shows this rule's colors.
        applySwitchColors(holder.switchActive, rule.isActive());

        // Recolors the switch and forwards the new state; saving that state is left to the
        // listener.
        holder.switchActive.setOnCheckedChangeListener((buttonView, isChecked) -> {
            applySwitchColors(holder.switchActive, isChecked);
            listener.onRuleToggled(rule, isChecked);
        });

        // Passes the position this row had when it was bound.
        holder.btnDelete.setOnClickListener(v -> listener.onRuleDeleted(rule, position));
    }

    @Override
    public int getItemCount() {
        return rulesList.size();
    }

    /**
     * The tint follows the switch's own checked state through the ColorStateList. Track colors
     * reuse each thumb color's RGB at alpha 77 of 255, about 30% opacity; for example, green gives
     * 77,76,175,80.
     */
    private void applySwitchColors(SwitchMaterial switchMaterial, boolean isChecked) {
        int[] thumbColors = new int[]{
                Color.parseColor("#4CAF50"), // Green (ON)
                Color.parseColor("#F44336")  // Red (OFF)
        };

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked}
        };

        // Create semi-transparent track colors
        int trackerOn = Color.argb(77, Color.red(thumbColors[0]), Color.green(thumbColors[0]), Color.blue(thumbColors[0]));
        int trackerOff = Color.argb(77, Color.red(thumbColors[1]), Color.green(thumbColors[1]), Color.blue(thumbColors[1]));

        int[] trackColors = new int[]{
                trackerOn,
                trackerOff
        };

        switchMaterial.setThumbTintList(new ColorStateList(states, thumbColors));
        switchMaterial.setTrackTintList(new ColorStateList(states, trackColors));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvKeywords, tvReply;
        SwitchMaterial switchActive;
        ImageView btnDelete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvKeywords = itemView.findViewById(R.id.tv_keywords);
            tvReply = itemView.findViewById(R.id.tv_reply);
            switchActive = itemView.findViewById(R.id.switch_active);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }
}
