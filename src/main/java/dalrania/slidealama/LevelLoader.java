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
        if ((App.sizeA[0] > 0)&&(MenuScreen.getSendChoice(level) == 0))
		{
			if (App.sizeA[0] > 0)
			{
				MenuScreen.setSendResult(level, App.decode(
					App.dataA[0], App.sizeA[0], "SaLb"));
			}
		}
		else if ((App.sizeB[0] > 0)&&(App.sizeB[0] > 0))
		{
			MenuScreen.setSendResult(level, App.decode(
				App.dataB[0], App.sizeB[0], "SaLf"));
		}
    }
}
