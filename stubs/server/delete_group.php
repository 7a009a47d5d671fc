<?php
// Replaces the EcgNow app's server (a stand-in written for this project).
// delete_group.php: groupid -> deletes the group, its members and its shares.
require __DIR__ . '/common.php';

$group = find_group(id_param('groupid'));
if (!$group) {
    fail('Unknown group');
}
db()->beginTransaction();
query('DELETE FROM group_members WHERE group_id = ?', [$group['id']]);
query('DELETE FROM ecg_shares WHERE group_id = ?', [$group['id']]);
query('DELETE FROM user_groups WHERE id = ?', [$group['id']]);
db()->commit();
@unlink(__DIR__ . '/uploads/' . $group['image']);
ok('Group deleted successfully');
