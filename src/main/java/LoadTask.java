/**
 * Runs one loading stage of the canvas in its own thread. loadStage moves progress along, and it
 * reaches 100 once the stage is done.
 */
public class LoadTask implements Runnable
{
	/**
	 * Written by the loading thread and read by others; run sets it to 100 only after loadStage
	 * returns.
	 */
	public int progress = 0;
	GameCanvas canvas;
	int stage;

	public LoadTask(GameCanvas canvas, int stage)
	{
		this.canvas = canvas;
		this.stage = stage;
	}

	public void run()
	{
		this.canvas.loadStage(this.stage);
		this.progress = 100;
	}
}
