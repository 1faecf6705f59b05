/*
 * Operations a game service backend provides to GameServices, which calls initialize and
 * deInitialize under its lock and the three show methods on the UI thread.
 */
package com.lorrario.core.gs;

public interface Service
{
	public int initialize();
	public void deInitialize();
	public void unlockAchievement(String id);
	public void unlockIncrementalAchievement(String id, int numSteps, int currentSteps, int maxSteps);
	public void showAchievementsUI();
	public void submitLeaderboardScore(String leaderboardID, long score);
	public void showLeaderboardUI(String leaderboardID);
	public void showLeaderboardsUI();
	public boolean isSignedIn();
    public boolean isGuest();
    public String getPlayerId();
}
