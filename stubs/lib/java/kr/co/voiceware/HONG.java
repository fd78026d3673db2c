package kr.co.voiceware;

/**
 * Stand-in for the VoiceText voice HONG (see VoiceText).
 */
public class HONG extends VoiceText {
}
