<?php
// Replaces the EcgNow app's server (a stand-in written for this project).
// edit_group.php: groupid, otherid (comma list) -> replaces the group's members.
require __DIR__ . '/common.php';

$group = find_group(id_param('groupid'));
if (!$group) {
    fail('Unknown group');
}
db()->beginTransaction();
query('DELETE FROM group_members WHERE group_id = ?', [$group['id']]);
add_members((int) $group['id'], array_diff(id_list_param('otherid'), [(int) $group['user_id']]));
db()->commit();
ok('Group updated successfully');
