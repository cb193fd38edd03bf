package com.elvalia.iap;

/*
 * Stand-in for the Android Market billing service's constants (part of the billing
 * stand-in in this folder).
 */
public class Consts
{
	public enum PurchaseState { PURCHASED, CANCELED }

	public enum ResponseCode { RESULT_OK, RESULT_USER_CANCELED }
}
