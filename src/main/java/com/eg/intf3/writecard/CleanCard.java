/*
 * Popedom-set card that uses the clean card type and forces every added popedom to the guest type.
 */
package com.eg.intf3.writecard;

public class CleanCard extends PopedomSetCard {

	public CleanCard(String systemKey) {
		super(WriteCard.CardType_CleanCard, systemKey);
	}

	@Override
	public void addPopedom(WCardPopedom popedom) {
		
		popedom.setCardGuestType(WCardPopedom.CardGuestType_Guest);
		super.addPopedom(popedom);
	}
}
