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
        // The best score is sent when it has data and the level's send choice is 0. Otherwise a
        // non-empty fewest-moves entry is sent.
        if ((App.scores[0] > 0)&&(MenuScreen.getSendChoice(level) == 0))
		{
			if (App.scores[0] > 0)
			{
				MenuScreen.setSendResult(level, App.submitScore(
					App.scoreNames[0], App.scores[0], "SaLb"));
			}
		}
		else if (App.fewestMoves[0] > 0)
		{
			MenuScreen.setSendResult(level, App.submitScore(
				App.fewestMovesNames[0], App.fewestMoves[0], "SaLf"));
		}
    }
}
