/*
 * Lists folders as cards followed by one extra card that asks to add a folder, and reports user
 * actions on them through a listener. Each folder card shows an editable name written straight
 * into the folder, its media count, a preview of its first image, and delete, send and repeat
 * buttons. A countdown lives in the folder as an absolute expiry time, 0 meaning none, and each
 * holder runs a CountDownTimer that shows what is left and clears the expiry when it ends. Timers
 * are cancelled on rebind and on recycle, so a reused card stops the countdown of the folder it
 * showed before.
 */
package com.belvifen.whatsappstatuts.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belvifen.whatsappstatuts.Models.StudioFolder;
import com.belvifen.whatsappstatuts.R;

import java.util.List;
import java.util.Locale;

public class StudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * onFolderUpdated follows each repeat toggle, each new expiry time and each countdown end;
     * onTimerExpired comes right after it when a countdown ends, whether live or found already
     * expired at bind.
     */
    public interface StudioActionListener {
        void onFolderClicked(StudioFolder folder, int position);
        void onAddFolderClicked();
        void onDeleteClicked(StudioFolder folder);
        void onSendClicked(StudioFolder folder, boolean isRepeatMode); // 🌟 Pour déclencher l'envoi direct
        void onFolderUpdated(); // 🌟 Signale une modification du dossier
        void onTimerExpired(StudioFolder folder); // Appelé quand le compte à rebours se termine
    }

    private static final int TYPE_FOLDER = 0;
    private static final int TYPE_ADD_BUTTON = 1;

    private final Context context;
    private final List<StudioFolder> folderList;
    private final StudioActionListener listener;

    public StudioAdapter(Context context, List<StudioFolder> folderList, StudioActionListener listener) {
        this.context = context;
        this.folderList = folderList;
        this.listener = listener;
    }

    /**
     * Converts dp to pixels by the screen density and truncates: 22 dp at density 2.75 gives 60.5,
     * so 60.
     */
    private int dp(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getItemViewType(int position) {
        // The add card sits one past the last folder: with 3 folders, positions 0 to 2 are folders
        // and 3 is the add card.
        return position == folderList.size() ? TYPE_ADD_BUTTON : TYPE_FOLDER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ADD_BUTTON) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_studio_add_card, parent, false);
            return new AddViewHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_studio_folder, parent, false);
        return new FolderViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Otherwise a recycled card's timer would keep ticking and could still fire onTimerExpired
        // for the folder it used to show.
        if (holder instanceof FolderViewHolder) {
            ((FolderViewHolder) holder).stopTimer();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final int softSlate = Color.parseColor("#94A3B8");
        final int cardSoft = Color.parseColor("#1E293B");
        final int primarySoft = Color.parseColor("#14B8A6");
        final int deleteSoft = Color.parseColor("#EF4444");
        final int accentBright = Color.parseColor("#F59E0B");

        // Returns early because this position has no folder behind it; folderList.get at index
        // size would throw.
        if (getItemViewType(position) == TYPE_ADD_BUTTON) {
            AddViewHolder addHolder = (AddViewHolder) holder;
            addHolder.itemView.setOnClickListener(v -> listener.onAddFolderClicked());

            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setColor(cardSoft);
            cardBg.setStroke(dp(2), primarySoft);
            cardBg.setCornerRadius(dp(22));
            addHolder.itemView.setBackground(cardBg);
            return;
        }

        FolderViewHolder folderHolder = (FolderViewHolder) holder;
        StudioFolder folder = folderList.get(position);

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(cardSoft);
        cardBg.setCornerRadius(dp(22));
        folderHolder.itemView.setBackground(cardBg);

        // The holder may carry a running timer from another folder; it is cancelled here and
        // restarted below only if this folder still has time left.
        folderHolder.stopTimer();

        folderHolder.itemView.setOnClickListener(v -> listener.onFolderClicked(folder, position));

        // Appui maintenu : force un compte à rebours de 10s
        folderHolder.itemView.setOnLongClickListener(v -> {
            // Only repeat folders get the forced countdown; the expiry is stored 10 000 ms ahead
            // before onFolderUpdated, so the listener sees the new value.
            if (folder.isRepeat()) {
                folder.setExpirationTimeMs(System.currentTimeMillis() + 10000);
                listener.onFolderUpdated();
                folderHolder.startVisualTimer(folder, 10000, listener);
                Toast.makeText(context, "⏳ Compte à rebours forcé à 10s", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Activez Repeat pour lancer le minuteur !", Toast.LENGTH_SHORT).show();
            }
            // Returning true consumes the long press, so the click listener does not also fire.
            return true;
        });

        if (folderHolder.etFolderName != null) {
            folderHolder.etFolderName.setTextColor(Color.WHITE);
            folderHolder.etFolderName.setHintTextColor(softSlate);
            // The watcher from this card's previous bind is kept in the view tag; removing it
            // before setText stops the new text from being written into the earlier folder's name
            // and stops watchers piling up.
            if (folderHolder.etFolderName.getTag() instanceof TextWatcher) {
                folderHolder.etFolderName.removeTextChangedListener((TextWatcher) folderHolder.etFolderName.getTag());
            }
            folderHolder.etFolderName.setText(folder.getName());

            TextWatcher watcher = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    folder.setName(s.toString());
                }
                @Override public void afterTextChanged(Editable s) {}
            };
            // Added only after setText, so filling in the name does not call back; from here each
            // keystroke updates the folder's name in memory.
            folderHolder.etFolderName.addTextChangedListener(watcher);
            folderHolder.etFolderName.setTag(watcher);
        }

        if (folderHolder.tvMeta != null) {
            folderHolder.tvMeta.setTextColor(softSlate);
            // A folder with 3 images reads "3 Média(s)".
            folderHolder.tvMeta.setText(folder.getImages().size() + " Média(s)");
        }

        if (folderHolder.tvCountdown != null) {
            folderHolder.tvCountdown.setTextColor(accentBright);
        }

        // Arrondi harmonisé
        if (folderHolder.imageZone != null) {
            float rTop = dp(22);
            folderHolder.imageZone.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The rectangle runs rTop pixels below the view, so its bottom corners fall
                    // outside and only the top corners look rounded: a 300 px tall zone with rTop
                    // 60 gets a 360 px outline.
                    outline.setRoundRect(0, 0, view.getWidth(), (int) (view.getHeight() + rTop), rTop);
                }
            });
            // Without clip-to-outline the outline would shape only shadows, not the drawn content.
            folderHolder.imageZone.setClipToOutline(true);
        }

        List<String> images = folder.getImages();
        if (!images.isEmpty() && folderHolder.imgPreview1 != null) {
            Glide.with(context).load(images.get(0)).into(folderHolder.imgPreview1);
        }

        // An expiry time still in the future resumes the countdown with what is left. Otherwise it
        // is reset to 0, which marks "no countdown", and the label is hidden. A countdown that ran
        // out meanwhile is stored and reported as the timer's end would, once the layout is done.
        long remaining = folder.getExpirationTimeMs() - System.currentTimeMillis();
        if (remaining > 0) {
            folderHolder.startVisualTimer(folder, remaining, listener);
        } else {
            // Example: an expiry of 1 000 against a clock of 2 000 leaves -1 000 and counts as ran
            // out; an expiry of 0 also gives a negative remainder but means no countdown, so
            // nothing is reported.
            boolean ranOut = folder.getExpirationTimeMs() > 0;
            folder.setExpirationTimeMs(0);
            if (folderHolder.tvCountdown != null) folderHolder.tvCountdown.setVisibility(View.GONE);
            if (ranOut) {
                listener.onFolderUpdated();
                folderHolder.itemView.post(() -> listener.onTimerExpired(folder));
            }
        }

        // The buttons may be any kind of View; icon and tint are set only when one is an
        // ImageView, while the click handlers below need only a non-null view.
        if (folderHolder.btnDelete instanceof ImageView) {
            ((ImageView) folderHolder.btnDelete).setImageResource(android.R.drawable.ic_menu_delete);
            ((ImageView) folderHolder.btnDelete).setColorFilter(deleteSoft);
        }

        // 🌟 Configuration du bouton Envoi
        if (folderHolder.btnSend instanceof ImageView) {
            ((ImageView) folderHolder.btnSend).setImageResource(android.R.drawable.ic_menu_send);
            ((ImageView) folderHolder.btnSend).setColorFilter(primarySoft);
        }

        // Amber marks repeat on and slate marks it off; the click handler below repaints by the
        // same rule.
        if (folderHolder.btnRepeat instanceof ImageView) {
            ((ImageView) folderHolder.btnRepeat).setImageResource(android.R.drawable.ic_popup_sync);
            ((ImageView) folderHolder.btnRepeat).setColorFilter(folder.isRepeat() ? accentBright : softSlate);
        }

        if (folderHolder.btnRepeat != null) {
            folderHolder.btnRepeat.setOnClickListener(v -> {
                // The flag flips on the folder itself before the listener is told, and only
                // enabling it shows a toast.
                boolean newState = !folder.isRepeat();
                folder.setRepeat(newState);

                listener.onFolderUpdated();

                if (folderHolder.btnRepeat instanceof ImageView) {
                    ((ImageView) folderHolder.btnRepeat).setColorFilter(newState ? accentBright : softSlate);
                }

                if (newState) {
                    Toast.makeText(context, "Repetition activee", Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (folderHolder.btnDelete != null) {
            folderHolder.btnDelete.setOnClickListener(v -> listener.onDeleteClicked(folder));
        }

        if (folderHolder.btnSend != null) {
            folderHolder.btnSend.setOnClickListener(v -> {
                // On ne lance le timer que si la répétition quotidienne est cochée
                if (folder.isRepeat()) {
                    // Le chronomètre compte 24 heures
                    folder.setExpirationTimeMs(System.currentTimeMillis() + (24 * 60 * 60 * 1000L));
                    // The expiry, 86 400 000 ms ahead, is stored before onFolderUpdated, and the
                    // card then counts down the same span.
                    listener.onFolderUpdated();
                    folderHolder.startVisualTimer(folder, 24 * 60 * 60 * 1000L, listener);
                }
                // On appelle toujours l'envoi immédiat
                listener.onSendClicked(folder, false);
            });
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the add card, so an empty list still shows one card.
        return folderList.size() + 1;
    }

    /**
     * findViewById gives null for an id the layout lacks, hence the checks at bind; timer is the
     * one countdown this card runs, or null.
     */
    static class FolderViewHolder extends RecyclerView.ViewHolder {
        ImageView imgPreview1;
        EditText etFolderName;
        TextView tvMeta;
        TextView tvCountdown;
        View btnDelete, btnSend, btnRepeat, imageZone;
        CountDownTimer timer;

        FolderViewHolder(@NonNull View itemView) {
            super(itemView);
            imgPreview1 = itemView.findViewById(R.id.imgPreview1);
            imageZone = itemView.findViewById(R.id.imageZone);
            etFolderName = itemView.findViewById(R.id.etFolderName);
            tvMeta = itemView.findViewById(R.id.tvFolderMeta);
            tvCountdown = itemView.findViewById(R.id.tvCountdown);
            btnDelete = itemView.findViewById(R.id.btnDeleteFolder);
            btnSend = itemView.findViewById(R.id.btnSendFolder); // 🌟
            btnRepeat = itemView.findViewById(R.id.btnRepeatFolder);
        }

        void stopTimer() {
            if (timer != null) {
                // Cancelling and clearing the field makes a second stopTimer call do nothing.
                timer.cancel();
                timer = null;
            }
        }

        void startVisualTimer(StudioFolder folder, long millisRemaining, StudioActionListener listener) {
            stopTimer();
            // With no countdown label no timer starts, so onFinish and its callbacks never run for
            // this card.
            if (tvCountdown == null) return;
            tvCountdown.setVisibility(View.VISIBLE);

            // Ticks every 1 000 ms until millisRemaining has passed.
            timer = new CountDownTimer(millisRemaining, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division drops leftover milliseconds: 26 982 400 ms is 26 982 s,
                    // which splits into 7 h, 29 min and 42 s.
                    long totalSeconds = millisUntilFinished / 1000;

                    // 🌟 Calcul de l'heure, des minutes et des secondes
                    long hours = totalSeconds / 3600;
                    long minutes = (totalSeconds % 3600) / 60;
                    long seconds = totalSeconds % 60;

                    // 🌟 Affichage au format digital : 07:29:42
                    tvCountdown.setText(String.format(Locale.getDefault(), "⏳ %02d:%02d:%02d", hours, minutes, seconds));
                }
                @Override
                public void onFinish() {
                    // The expiry is cleared to 0 before the callbacks, so the folder already shows
                    // no countdown when the listener reads it.
                    folder.setExpirationTimeMs(0);
                    tvCountdown.setVisibility(View.GONE);
                    listener.onFolderUpdated();
                    listener.onTimerExpired(folder);
                }
            }.start();
        }
    }

    /**
     * Needs no view lookups; its click handler and background are set at bind.
     */
    static class AddViewHolder extends RecyclerView.ViewHolder {
        AddViewHolder(@NonNull View itemView) { super(itemView); }
    }
}
