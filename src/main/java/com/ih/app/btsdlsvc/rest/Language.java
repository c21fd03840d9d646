/*
 * Five fixed language constants, with no fields or methods.
 */
package com.ih.app.btsdlsvc.rest;

public enum Language
{
	KOR,
	ENG,
	CHI,
	TWN,
	HKG
}
