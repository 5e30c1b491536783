/*
 * Service that gets its data manager from the shared RankPlatDataManager instance, with all other
 * work inherited from RankPlatBaseService.
 */
package com.weldelix.rankplat.service;

import com.torvator.service.RankPlatBaseService;
import com.torvator.util.RankPlatDataBaseManager;
import com.weldelix.rankplat.util.RankPlatDataManager;

public class RankPlatService extends RankPlatBaseService {
	
	@Override
	public RankPlatDataBaseManager getRankPlatDataManager() {
		return RankPlatDataManager.getInstance();
	}
}
