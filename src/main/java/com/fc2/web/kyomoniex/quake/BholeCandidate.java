/*
 * Collects one prefecture's distinct qualifying locations and their summed score for
 * findCandidates.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.HashSet;

public class BholeCandidate {
  final BholeAccAnalysisTask owner;
  public int score;
  public HashSet cells;

  public BholeCandidate(BholeAccAnalysisTask task) {
    owner = task;
    score = 0;
    cells = new HashSet();
  }
}
