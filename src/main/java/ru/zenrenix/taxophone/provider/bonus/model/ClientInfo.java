/*
 * Carries the client's account values as parsed from the server's data object, matched by the JSON
 * keys in the annotations. Only email and the email-informing flag have setters, so every other
 * value stays as parsed. toString prints the fields under its own labels.
 */
package ru.zenrenix.taxophone.provider.bonus.model;

import com.google.gson.annotations.SerializedName;

public class ClientInfo {

	/**
	 * Any key missing from the reply leaves its field at false, 0.0 or null.
	 */
	@SerializedName("can_use_bonus")
	private boolean useBonus;

	//баланс бонусного счета
	@SerializedName("bonus_balance")
	private double bonusBalance;

	@SerializedName("use_min_balance_for_use_bonus")
	private boolean useMinBalanceForBonus;

	@SerializedName("min_balance_for_use_bonus")
	private double minBalanceForBonus;
	@SerializedName("use_max_bonus_sum")
	private boolean useMaxBonusSum;

	@SerializedName("max_bonus_sum")
	private double maxBonusSum;

	//баланс на лицевом счете
	@SerializedName("balance")
	private double balance;

	@SerializedName("use_min_balance_for_use_cashless")
	private boolean useMinBalanceForCashless;
	@SerializedName("min_balance_for_use_cashless")
	private double minBalanceForCashless;

	@SerializedName("use_min_balance")
	private boolean useMinBalance;

	@SerializedName("min_balance")
	private double minBalance;

	@SerializedName("use_cashless")
	private boolean useCashless;

	/**
	 * The referral strings stay null when the key is absent or JSON null, so their getters can
	 * return null.
	 */
	@SerializedName("referral_code")
	private String referralCode;
	@SerializedName("invite_referral_code")
	private String inviteReferralCode;
	@SerializedName("invite_referral_code_used")
	private boolean inviteReferralCodeUsed;

	@SerializedName("email")
	private String email;

	@SerializedName("use_email_informing")
	private boolean useEmailInforming;

	/**
	 * Gson calls this no-argument constructor to create the object before filling the fields it
	 * finds.
	 */
	public ClientInfo() {
	}

	/**
	 * These setters only change this in-memory object; nothing here sends the change anywhere or
	 * notifies ClientInfoRepository.
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	public void setUseEmailInforming(boolean useEmailInforming) {
		this.useEmailInforming = useEmailInforming;
	}

	public boolean isUseBonus() {
		return useBonus;
	}

	public double getBonusBalance() {
		return bonusBalance;
	}

	public boolean isUseMinBalanceForBonus() {
		return useMinBalanceForBonus;
	}

	public double getMinBalanceForBonus() {
		return minBalanceForBonus;
	}

	public boolean isUseMaxBonusSum() {
		return useMaxBonusSum;
	}

	public double getMaxBonusSum() {
		return maxBonusSum;
	}

	public double getBalance() {
		return balance;
	}

	public boolean isUseMinBalanceForCashless() {
		return useMinBalanceForCashless;
	}

	public double getMinBalanceForCashless() {
		return minBalanceForCashless;
	}

	public boolean isUseMinBalance() {
		return useMinBalance;
	}

	public double getMinBalance() {
		return minBalance;
	}

	public boolean isUseCashless() {
		return useCashless;
	}

	public String getReferralCode() {
		return referralCode;
	}

	public String getInviteReferralCode() {
		return inviteReferralCode;
	}

	public boolean isInviteReferralCodeUsed() {
		return inviteReferralCodeUsed;
	}

	public String getEmail() {
		return email;
	}

	public boolean isUseEmailInforming() {
		return useEmailInforming;
	}

	@Override
	public String toString() {
		// Labels differ from field names: for example, bonusBalance prints as bonusValue, balance
		// as cashlessValue, useCashless as useCashlessByDefault. A null string prints as 'null'
		// inside quotes.
		return "ClientInfo{" +
				"useBonus=" + useBonus +
				", bonusValue=" + bonusBalance +
				", useBonusLeft=" + useMinBalanceForBonus +
				", bonusLeft=" + minBalanceForBonus +
				", useBonusMax=" + useMaxBonusSum +
				", bonusMax=" + maxBonusSum +
				", cashlessValue=" + balance +
				", useCashlessLeft=" + useMinBalanceForCashless +
				", cashlessLeft=" + minBalanceForCashless +
				", useCashlessMinLimit=" + useMinBalance +
				", cashlessMinLimit=" + minBalance +
				", useCashlessByDefault=" + useCashless +
				", refCodeForSharing='" + referralCode + '\'' +
				", refCodeFromUsers='" + inviteReferralCode + '\'' +
				", isRefCodeFromUsersUsed=" + inviteReferralCodeUsed +
				", email='" + email + '\'' +
				", useEmailInforming=" + useEmailInforming +
				'}';
	}
}
