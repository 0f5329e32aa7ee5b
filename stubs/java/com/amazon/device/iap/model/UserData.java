/*
 * Stand-in for Amazon's In-App Purchasing API model UserData (the provider only keeps it).
 */
package com.amazon.device.iap.model;

/**
 * Empty, unlike Amazon's UserData.
 */
public class UserData {
}
