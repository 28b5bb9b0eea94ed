/*
 * Calls the manager's pause for one item's download id on its own thread.
 */
package com.valrovo.reader.gui.view;

class PauseThread extends Thread
{
  final ItemActionListener listener;
  
  PauseThread(ItemActionListener listener) { this.listener = listener; }
  
  @Override
  public void run()
  {
    listener.adapter.activity.downloadManager.pause(listener.item.downloadId);
  }
}
