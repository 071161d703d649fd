/*
 * Stand-in: a small working replacement for the folding-card view library (FoldableLayout), which is
 * not served. It keeps the library's public members that the app calls. A card holds a cover view
 * and a detail view; folded shows the cover, unfolded shows the detail. There is no fold animation:
 * the "WithAnimation" calls change the visibility at once, and the listener is told before and after
 * each change, as the library does around its animation.
 */
package worldline.com.foldablelayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class FoldableLayout extends RelativeLayout {

    /**
     * Callbacks around each fold and unfold.
     */
    public interface FoldListener {
        void onUnFoldStart();

        void onUnFoldEnd();

        void onFoldStart();

        void onFoldEnd();
    }

    private View coverView;
    private View detailView;
    private boolean folded = true;
    private FoldListener foldListener;

    public FoldableLayout(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inflates the cover and the detail layouts as children of this card, so their views can be
     * found with findViewById on the card. The cover is at least coverHeightDimen high. The card
     * starts folded.
     */
    public void setupViews(int coverLayoutId, int detailLayoutId, int coverHeightDimen, Context context) {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        detailView = inflater.inflate(detailLayoutId, this, false);
        coverView = inflater.inflate(coverLayoutId, this, false);
        coverView.setMinimumHeight(context.getResources().getDimensionPixelSize(coverHeightDimen));
        addView(detailView);
        addView(coverView);
        folded = true;
        showState();
    }

    public boolean isFolded() {
        return folded;
    }

    public void setFoldListener(FoldListener foldListener) {
        this.foldListener = foldListener;
    }

    public void foldWithAnimation() {
        fold();
    }

    public void foldWithoutAnimation() {
        fold();
    }

    public void unfoldWithAnimation() {
        unfold();
    }

    public void unfoldWithoutAnimation() {
        unfold();
    }

    private void fold() {
        if (foldListener != null) {
            foldListener.onFoldStart();
        }
        folded = true;
        showState();
        if (foldListener != null) {
            foldListener.onFoldEnd();
        }
    }

    private void unfold() {
        if (foldListener != null) {
            foldListener.onUnFoldStart();
        }
        folded = false;
        showState();
        if (foldListener != null) {
            foldListener.onUnFoldEnd();
        }
    }

    private void showState() {
        if (coverView != null) {
            coverView.setVisibility(folded ? View.VISIBLE : View.GONE);
        }
        if (detailView != null) {
            detailView.setVisibility(folded ? View.GONE : View.VISIBLE);
        }
    }
}
