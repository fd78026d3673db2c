package kr.co.voiceware;

/**
 * Stand-in for the VoiceText voice HYERYUN (see VoiceText).
 */
public class HYERYUN extends VoiceText {
}
