package kr.co.voiceware;

/**
 * Stand-in for the VoiceText voice HIKARI (see VoiceText).
 */
public class HIKARI extends VoiceText {
}
