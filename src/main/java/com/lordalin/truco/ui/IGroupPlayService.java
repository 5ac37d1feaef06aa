/*
 * Declares a group-play session: starting and stopping it, joining or leaving a public channel,
 * checking channels, and sending lobby messages tagged with a GameStatus and, in one overload, a
 * message id. Getter and setter pairs expose flags for the user playing, cancellation, listening
 * and ping sending, and callbacks report game start, loading and incoming messages.
 */
package com.lordalin.truco.ui;

import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.utils.Callback;

public interface IGroupPlayService {
	
	void checkChannels();

	void stop();

	void sendMessage(String pMsg);

	boolean isUserPlaying();

	void setIsUserPlaying(boolean pUserPlaying);

	boolean isOpponentJoined();

	void start();

	void sendLobbyMessage(String pMsg, GameStatus pStatus);

	void cancelTimer();

	void sendLobbyMessage(String pMsg, GameStatus pStatus, String pMsgId);

	void setStartGameCallback(Callback<Object> pCallback);

	void setCallbackMessage(Callback<Object> pCallback);

	boolean isGpCanceled();

	void setCanceledGp(boolean pCancel);

	void setLoadingCallback(Callback<Object> pCallback);

	void sendDataToAll(String pData);

	void leavePublicChannel();

	void joinPublicChannel();

	void setListening(boolean pListening);

	boolean isListening();

	void setSendingPings(boolean pSendPings);

	boolean isSengingPings();

}
