// Stand-in for cardslib's CardViewNative: a card view that shows the view its card builds.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import i.a.a.a.e.a_2;

public class CardViewNative extends CardView {
    protected a_2 card;

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public a_2 getCard() {
        return card;
    }

    public void setCard(a_2 card) {
        this.card = card;
        removeAllViews();
        addView(card.buildView(this));
    }

    /** replaceCard */
    public void m(a_2 card) {
        setCard(card);
    }
}
