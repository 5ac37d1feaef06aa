/*
 * Eighteen plain tags covering channel connection, game requests, list edits and chat, with no
 * attached data.
 */
package com.lordalin.truco.enums;

public enum GameStatus {
    CONNECT_CHANNEL,
    CONNECTED,
    LEAVE_CHANNEL,
    JOINED,
    REQUEST_GAME,
    START_GAME,
    REJECT_GAME,
    CONFIRM_GAME,
    CANCEL_GAME,
    CHAT_MESSAGE,
    BLOCK_LIST,
    RELEASE_LIST,
    ADD_TO_LIST,
    WAITING,
    START_CHAT,
    CHAT_FULL,
    CANCEL_CHAT,
    CLOSE_CHAT
}
