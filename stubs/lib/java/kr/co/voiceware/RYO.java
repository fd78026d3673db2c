package kr.co.voiceware;

/**
 * Stand-in for the VoiceText voice RYO (see VoiceText).
 */
public class RYO extends VoiceText {
}
