/*
 * Draws labels onto the graph snapshot and builds a caption from the waveform string, session
 * time, point list and an optional borehole tag. It then runs BitmapTweetTask on this same thread.
 * The finally block resets finishRequested and active even if a step throws.
 */
package com.fc2.web.kyomoniex;

class WaveformTask implements Runnable {
   final GraphView graphView;

   WaveformTask(GraphView graphView) {
	   this.graphView = graphView;
   }

   public void run() {
	   try {
		   graphView.drawLabels(graphView.snapshot);
		   StringBuilder sb = new StringBuilder();
		   sb.append(graphView.context.getString(R.string.waveform));
		   sb.append(com.fc2.web.kyomoniex.quake.EewClock.formatHms(graphView.sessionId));
		   sb.append(" ");
		   sb.append(graphView.points.toString());

		   if (AppConfig.waveformSelect.getSelection() == 1) {
			   sb.append(" ("+AppConfig.getBoreholeLabel()+")");
		   }

		   new BitmapTweetTask(graphView.context, sb.toString(), graphView.snapshot).run();
       } finally {
           graphView.finishRequested=false;
           graphView.active = false;
       }
   }
}
