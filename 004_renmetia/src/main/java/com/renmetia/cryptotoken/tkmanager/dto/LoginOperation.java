/*
 * Declares an empty class that holds no fields, state or methods.
 */
package com.renmetia.cryptotoken.tkmanager.dto;

public class LoginOperation{
}
