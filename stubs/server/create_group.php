<?php
// Replaces the EcgNow app's server (a stand-in written for this project).
// create_group.php: userid, otherid (comma list), groupname, groupimage (file) -> data: the new group's id.
require __DIR__ . '/common.php';

$userId = id_param('userid');
$name = param('groupname');
if (!find_user($userId)) {
    fail('Unknown user', ['data' => '']);
}
if ($name === '') {
    fail('Group name is empty', ['data' => '']);
}
$image = save_upload('groupimage', 'group');
if ($image === null) {
    fail('Please select a group image', ['data' => '']);
}
db()->beginTransaction();
query('INSERT INTO user_groups (user_id, name, image, created_date) VALUES (?, ?, ?, ?)',
    [$userId, $name, $image, now()]);
$groupId = (int) db()->lastInsertId();
add_members($groupId, array_diff(id_list_param('otherid'), [$userId]));
db()->commit();
ok('Group created successfully', ['data' => (string) $groupId]);
