package com.telnero.ecard.view.cards;

import com.telnero.ecard.model.card.CardInfo;

import java.util.Comparator;

/**
 * A comparator which compares two cards in sort time descending order,
 * then in local id ascending order.
 */
public class CardComparator2 implements Comparator<CardInfo>
{
	/**
	 * compare cardA with cardB.
	 *
	 * @param cardA the first card.
	 * @param cardB the second card.
	 *
	 * @return the compare result.
	 */
	public int compareCards(CardInfo cardA, CardInfo cardB)
	{
		// Larger sort time sorts first. For example, sort times 5 (cardA) and 9 (cardB) give a positive result, so
		// cardB precedes cardA.
		int result=Long.compare(cardB.getSortTime(), cardA.getSortTime());
		if(result==0)
		{
			// Equal sort times fall back to ascending local id.
			result=(int)(cardA.getLocalId()-cardB.getLocalId());
		}
		return result;
	}

	@Override
	public int compare(CardInfo lhs, CardInfo rhs)
	{
		return compareCards(lhs, rhs);
	}
}
