/*
 * An empty type with no members; BaseKtActivity and KioskActivity each receive one.
 */
package com.velrotor.reader.base.audio;

public class AudioRepository {
}
