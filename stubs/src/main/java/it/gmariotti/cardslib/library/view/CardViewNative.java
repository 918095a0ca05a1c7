// Stand-in for cardslib's CardViewNative: a card view that shows the view its card builds.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import it.gmariotti.cardslib.library.internal.Card;

public class CardViewNative extends CardView {
    protected Card card;

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        // Shows only the card's view, without cardslib's header, thumbnail and expand areas.
        removeAllViews();
        addView(card.buildView(this));
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
