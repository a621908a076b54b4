package dalrania.slidealama;

public final class LevelLoader extends Thread
{
	private final MenuScreen level;

	public LevelLoader(MenuScreen level)
	{
        super();
		this.level = level;
    }

	public final void run()
	{
        // Set A is decoded when it has data and the level's send choice is 0. Otherwise non-empty
        // set B is decoded.
        if ((App.scores[0] > 0)&&(MenuScreen.getSendChoice(level) == 0))
		{
			if (App.scores[0] > 0)
			{
				MenuScreen.setSendResult(level, App.submitScore(
					App.scoreNames[0], App.scores[0], "SaLb"));
			}
		}
		else if ((App.bestTimes[0] > 0)&&(App.bestTimes[0] > 0))
		{
			MenuScreen.setSendResult(level, App.submitScore(
				App.timeNames[0], App.bestTimes[0], "SaLf"));
		}
    }
}
